/*
 * Shows downloaded items in a RecyclerView and pairs each ItemDataDownload with the ExoPlayer
 * Download at the same index, so that each row reflects that download's state. The caller supplies
 * both lists through setData, which replaces them and redraws every row. Until a non-null download
 * list arrives, rows are created but left unbound. Taps on a row, its retry button or its delete
 * icon are forwarded to the OnItemClickListener set by onItemClickListener, using the holder's
 * current adapter position to index both lists.
 */
package com.calretra.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Models.ItemDataDownload
import com.calretra.R
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.offline.Download

class DownloadsAdapter(var context: Context) : RecyclerView.Adapter<DownloadsAdapter.viewHolder>() {

    private var mListener: OnItemClickListener? = null
    /**
     * The row count comes from this list alone. itemsOffline is read at the same position, so the
     * two lists must stay aligned index by index.
     */
    private var list = emptyList<ItemDataDownload>()
    private var itemsOffline: ArrayList<Download>? = null

    /**
     * The first two callbacks also receive the Download at the tapped position, while delete
     * receives only the item.
     */
    interface OnItemClickListener {
        fun onItemClick(itemDownload: ItemDataDownload, download: Download)
        fun onItemClickReDownload(itemDownload: ItemDataDownload, download: Download)
        fun onItemClickDelete(download: ItemDataDownload)
    }

    /**
     * Both lists are replaced before notifyDataSetChanged, so no row binds against a mix of old
     * and new data.
     */
    internal fun setData(list: List<ItemDataDownload>, itemsOffline: ArrayList<Download>?) {
        this.list = list
        this.itemsOffline = itemsOffline
        notifyDataSetChanged()
    }

    inner class viewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.text_name_series_downloads)
        var episode: TextView = view.findViewById(R.id.text_name_ep_downloads)
        var text_download_failed: TextView = view.findViewById(R.id.text_download_failed)
        var image: ImageView = view.findViewById(R.id.image_EP_downloads)
        var btnDelete: ImageView = view.findViewById(R.id.btn_delete)
        var btnReDownload: Button = view.findViewById(R.id.btn_reDownload)
        var itemTextDownloading: LinearLayout = view.findViewById(R.id.item_text_downloading)

        init {
            btnDelete.setOnClickListener {
                // adapterPosition is -1 while the row is being removed or is not yet laid out, so
                // the tap is ignored then.
                val position = adapterPosition
                if (mListener != null && position != -1) {
                    mListener!!.onItemClickDelete(list[position])
                }
            }
            itemView.setOnClickListener {
                val position = adapterPosition
                if (mListener != null && position != -1) {
                    try {
                        // If itemsOffline is null or has no entry at this position, the exception
                        // is logged and the tap is dropped.
                        mListener!!.onItemClick(list[position], itemsOffline!![position])
                    } catch (e: Exception) {
                        Log.d("DownloadsAdapterError", "error : ${e.message}")

                    }
                }
            }
            btnReDownload.setOnClickListener {
                val position = adapterPosition
                if (mListener != null && position != -1) {
                    try {
                        // Retry receives the same item and Download pairing as a row tap, guarded
                        // the same way.
                        mListener!!.onItemClickReDownload(list[position], itemsOffline!![position])
                    } catch (e: Exception) {
                        Log.d("DownloadsAdapterError", "error : ${e.message}")

                    }
                }
            }
        }


    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, and parent only
        // supplies the layout params.
        val v = LayoutInflater.from(context).inflate(R.layout.item_downloads_v2, parent, false)
        return viewHolder(v)
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        val list = list as ArrayList<ItemDataDownload>
        // Without download states, no row is styled or filled, so a recycled view keeps whatever
        // it showed last.
        if (itemsOffline == null) {
            return
        }
        try {
            // Each branch sets all three status views, because a recycled holder may still carry
            // another state's visibility. For example, a row last bound as STATE_FAILED and reused
            // for STATE_COMPLETED must hide the failure text and the retry button again.
            when (itemsOffline!![position].state) {
                Download.STATE_COMPLETED -> {
                    //item completed
                    holder.itemTextDownloading.visibility = View.GONE
                    holder.text_download_failed.visibility = View.GONE
                    holder.btnReDownload.visibility = View.GONE
                }

                Download.STATE_FAILED -> {
                    //Failed
                    holder.text_download_failed.text =
                        "تعذر التنزيل يرجى إعادة المحاولة إذا استمر في التعذر قم بحذف الحلقة وتنزيلها مرة اخرى"
                    holder.btnReDownload.text = "إعادة المحاولة"
                    holder.text_download_failed.visibility = View.VISIBLE
                    holder.btnReDownload.visibility = View.VISIBLE
                    holder.itemTextDownloading.visibility = View.GONE

                }

                Download.STATE_DOWNLOADING -> {
                    // downloading
                    holder.itemTextDownloading.visibility = View.VISIBLE
                    holder.text_download_failed.visibility = View.GONE
                    holder.btnReDownload.visibility = View.GONE
                }

                Download.STATE_QUEUED -> {
                    // waiting start download
                    holder.itemTextDownloading.visibility = View.VISIBLE
                    holder.text_download_failed.visibility = View.GONE
                    holder.btnReDownload.visibility = View.GONE
                }

                Download.STATE_STOPPED -> {
                    // download is stopped, shown like a failed one
                    holder.text_download_failed.text =
                        "تعذر التنزيل يرجى إعادة المحاولة إذا استمر في التعذر قم بحذف الحلقة وتنزيلها مرة اخرى"
                    holder.btnReDownload.text = "إعادة المحاولة"
                    holder.text_download_failed.visibility = View.VISIBLE
                    holder.btnReDownload.visibility = View.VISIBLE
                    holder.itemTextDownloading.visibility = View.GONE
                }

                else -> {
                    // downloading
                    holder.itemTextDownloading.visibility = View.VISIBLE
                    holder.text_download_failed.visibility = View.GONE
                    holder.btnReDownload.visibility = View.GONE
                }
            }

            // Type 0 is an episode whose name joins series and episode with '+', so "Show+Ep 3"
            // splits into "Show" and "Ep 3". Type 1 is a movie, shown with a fixed episode label.
            // Any other type leaves both text views unchanged.
            when (list[position].type) {
                // get the item is EP
                0 -> {
                    // split the name to get series name and episode
                    val split = list[position].name.split("+")
                    val seriesName = split[0]
                    // A name without '+' has no second part, so this index throws, and the catch
                    // below also skips the image load.
                    val episode = split[1]
                    holder.name.text = seriesName
                    holder.episode.text = episode
                }

                // get the item is Movie
                1 -> {
                    val nameSeries = list[position].name
                    holder.name.text = nameSeries
                    holder.episode.text = "فيلم"

                }
            }

            // add image with glide
            Glide.with(context).load(list[position].image).into(holder.image)

        } catch (e: Exception) {
            // Any binding failure is only logged, and the row keeps the views set before the
            // exception.
            Log.d("DownloadsAdapterError", "error : ${e.message}")
        }
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one. Until a listener is
     * set, every click is ignored.
     */
    fun onItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

}
