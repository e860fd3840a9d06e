/*
 * Shows one show's episodes as a paged list, in which null entries are drawn as loading rows and
 * every other entry is an ItemSeasons row. Each bound row takes show-level values from static
 * fields on DetailsNewTV (idAnime, imageEP, NAME_ANIME, exists). It reads and writes watched state
 * through a shared view model, using keys of the form "<animeId>+<episodeId>". It checks the
 * ExoPlayer download index to show a downloaded marker. Tapping a card can mark the episode
 * watched and opens FetchUrl with the episode's urls and quality, and addData appends further
 * pages to the same list.
 */
package com.calretra.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Models.ItemSeasons
import com.calretra.Models.WatchedEpisode
import com.calretra.R
import com.calretra.services.CheckCache
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.fetchUrl.FetchUrl
import com.calretra.viewModel.ViewModelEpisodeAdapterNew
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.Serializable

class EpisodeAdapterNew(
    private val context: Context,
    private var listItems: MutableList<Any?>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType: 0 for an episode row and 1 for a null
     * placeholder that shows the loading layout.
     */
    private var ITEM = 0
    private val LOADING = 1
    /**
     * Overwritten on every bind from DetailsNewTV.imageEP, so all rows load the same show image,
     * and a null source becomes the text "null".
     */
    private var imageEP: String? = null
    /**
     * Loaded from assets once per adapter and reused for the episode title and the filler tag in
     * every row.
     */
    private val face = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * The view model is scoped to the activity, so the context passed in must be a
     * FragmentActivity or construction fails with a ClassCastException.
     */
    private val model: ViewModelEpisodeAdapterNew =
        ViewModelProvider(context as FragmentActivity).get(
            ViewModelEpisodeAdapterNew::class.java
        )
    /**
     * The "save" preferences file supplies the switchEnableViews flag, which the card click
     * handler reads.
     */
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("save", Context.MODE_PRIVATE)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.episode_item, parent, false)
            ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any null entry becomes a loading row. For example, [ep1, ep2, null] gives three rows,
        // and the last one uses loading_layout.
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    @SuppressLint("NewApi", "SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null) {
            val resultItems = listItems[position] as ItemSeasons
            val holder = holder as ItemViewHolder
            imageEP = DetailsNewTV.imageEP.toString()
            // The title is built as "<id>. <name>". With idEpisode 5 and an empty name it is "5. "
            // followed by a fixed Arabic label and 5 again, and with name "Pilot" it is "5.
            // Pilot".
            val idEpisode = "" + resultItems.idEpisode
            val episode: String
            if (resultItems.name == "") {
                episode = idEpisode + ". " + "الحلقة " + resultItems.idEpisode
                holder.textEp.text = episode
                holder.textEp.typeface = face
            } else {
                episode = idEpisode + ". " + resultItems.name
                holder.textEp.text = episode
                holder.textEp.typeface = face
            }
            Glide.with(context).load(imageEP).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.image)
            // The filler tag is shown only for episodes flagged feller and is removed from layout
            // otherwise, because recycled holders may still show it from an earlier row.
            if (resultItems.feller) {
                holder.textFeller.typeface = face
                holder.textFeller.visibility = View.VISIBLE
            } else {
                holder.textFeller.visibility = View.GONE
            }

            // eye and eyeOrang are alternate icons, and each click swaps which one is visible.
            // Tapping eye stores the watched key through the view model, and tapping eyeOrang
            // deletes the same key.
            holder.eye.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val watchedEpisode = WatchedEpisode(
                        "" + DetailsNewTV.idAnime + "+" + resultItems.idEpisode
                    )
                    model.watchesInsert(watchedEpisode)
                    holder.eye.visibility = View.INVISIBLE
                    holder.eyeOrang.visibility = View.VISIBLE
                }
            })
            holder.eyeOrang.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val deleteID = "" + DetailsNewTV.idAnime + "+" + resultItems.idEpisode + ""
                    model.delete(deleteID)
                    holder.eye.visibility = View.VISIBLE
                    holder.eyeOrang.visibility = View.INVISIBLE
                }
            })
            holder.cardEpisode.setOnClickListener(object : View.OnClickListener {
                @SuppressLint("ShowToast")
                override fun onClick(view: View) {
                    try {
                        val id = DetailsNewTV.idAnime
                        val idEpisode = resultItems.idEpisode
                        val title = DetailsNewTV.NAME_ANIME
                        // The split uses limit 2, so only the first dot separates the number from
                        // the name and any dots in the name stay intact. "5. Pilot" gives " Pilot"
                        // with its leading space, and a filler episode also gets a fixed Arabic
                        // suffix.
                        val intentText = if (resultItems.feller) {
                            episode.split(".", limit = 2)[1] + " - فلر"
                        } else {
                            episode.split(".", limit = 2)[1]
                        }
                        val exists = DetailsNewTV.exists
                        Log.d("episodeAN", exists.toString())
                        if (sharedPreferences != null) {
                            // The default is true, so opening an episode marks it watched unless
                            // the user has turned the switch off.
                            if (sharedPreferences.getBoolean("switchEnableViews", true)) {
                                val watchedEpisode =
                                    WatchedEpisode("" + id + "+" + idEpisode + "")
                                model.watchesInsert(watchedEpisode)
                                holder.eye.visibility = View.INVISIBLE
                                holder.eyeOrang.visibility = View.VISIBLE
                            }
                        }

                        val url = resultItems.urls
                        val quality = resultItems.quality
                        if (url != null) {
                            val intent = Intent(context, FetchUrl::class.java)
                            intent.putExtra("name", title)
                            intent.putExtra("episode", intentText)
                            // The episode's urls and quality travel to FetchUrl as Serializable
                            // extras. If a cast fails here, the outer catch shows the generic
                            // error toast.
                            intent.putExtra("urls", url as Serializable)
                            intent.putExtra(
                                "quality",
                                quality as java.io.Serializable?
                            )

                            intent.putExtra("type", "t")
                            intent.putExtra("id", id)
                            intent.putExtra("idEpisode", resultItems.idEpisode)
                            intent.putExtra("image", imageEP)
                            // This is the adapter position captured when the row was bound, and it
                            // matches the position part of the download request id built below.
                            intent.putExtra("position", position)
                            intent.putExtra("v2", true)
                            // When exists is null, FetchUrl receives true. When it is false and a
                            // user is signed in, a "t<animeId>" record is also inserted through
                            // the view model.
                            if (exists != null) {
                                if (auth.currentUser != null && !exists) {
                                    val anime = WatchedEpisode("t$id")
                                    model.watchesInsert(anime)
                                }
                                intent.putExtra("exists", exists)
                            } else {
                                intent.putExtra("exists", true)
                            }
                            context.startActivity(intent)
                        } else {
                            Toast.makeText(
                                context,
                                "حدث خطأ يرجى التبليغ عن الحلقة",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        // Any exception in the click handler ends here and only shows a toast, so
                        // no activity is started.
                        Toast.makeText(context, "Error, try again !", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            val watchedId = "" + DetailsNewTV.idAnime + "+" + resultItems.idEpisode
            // download request ids have the form "<animeId>+<episodeId>+<position>"
            checkDownload(holder, "" + DetailsNewTV.idAnime + "+" + resultItems.idEpisode + "+" + position)

            // checkWatched can return null, and then the eye icons keep whatever visibility the
            // recycled holder already had.
            val watched = model.checkWatched(watchedId)
            if (watched != null) {
                if (watched) {
                    holder.eye.visibility = View.INVISIBLE
                    holder.eyeOrang.visibility = View.VISIBLE
                } else {
                    holder.eye.visibility = View.VISIBLE
                    holder.eyeOrang.visibility = View.INVISIBLE
                }
                Log.d("roomDB", watched.toString())
            }
        }
    }

    /**
     * The new items, including any null loading markers, are appended to the existing list and
     * every row is redrawn.
     */
    fun addData(items: List<Any?>) {
        listItems.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The marker is hidden before the lookup so a recycled holder does not keep a previous row's
     * state. The cursor over all downloads is opened and closed within each bind.
     */
    private fun checkDownload(holder: ItemViewHolder, downloadId: String) {
        val downloadManager: DownloadManager? =
            CheckCache.getDownloadManager(context)
        holder.textDownloaded.visibility = View.GONE
        if (downloadManager != null) {
            val downloadCursor = downloadManager.downloadIndex.downloads
            showDownloadState(downloadCursor, downloadId, holder)
            downloadCursor!!.close()
        }
    }

    private fun showDownloadState(
        downloadCursor: DownloadCursor?,
        downloadId: String,
        holder: ItemViewHolder
    ) {
        // Every download in the index is scanned linearly for a request id equal to downloadId. A
        // completed download shows the marker, one still downloading leaves it hidden as set in
        // checkDownload, and any other state hides it. An exception on a single entry is ignored,
        // and the scan moves on to the next entry.
        if (downloadCursor!!.moveToFirst()) {
            do {
                try {
                    val id = downloadCursor.download.request.id
                    if (downloadId == id) {
                        when (downloadCursor.download.state) {
                            Download.STATE_COMPLETED -> {
                                Log.d("check", "id : = Completed")
                                holder.textDownloaded.visibility = View.VISIBLE
                            }
                            Download.STATE_DOWNLOADING -> {
                                Log.d("check", "id : = Downloading")
                            }
                            else -> {
                                holder.textDownloaded.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            } while (downloadCursor.moveToNext())
        }
    }

    inner class LoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * The row's views are looked up once when the holder is created and then reused each time the
     * holder is rebound to a new position.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textEp: TextView
        val textFeller: TextView
        val image: ImageView
        val eye: ImageView
        val eyeOrang: ImageView
        val cardEpisode: CardView
        val textDownloaded: TextView

        init {
            textEp = itemView.findViewById(R.id.text_name_ep)
            textFeller = itemView.findViewById(R.id.text_feller)
            image = itemView.findViewById(R.id.image_EP)
            eye = itemView.findViewById(R.id.iconEye)
            eyeOrang = itemView.findViewById(R.id.iconEyeOrang)
            cardEpisode = itemView.findViewById(R.id.card_episode)
            textDownloaded = itemView.findViewById(R.id.text_downloaded_ep)
        }
    }
}
