/*
 * Shows the user's last-viewed titles in a RecyclerView, where each non-null entry of itemList is
 * a LastViews record and each null entry is a loading footer row. getItemViewType picks the row
 * kind from nullness, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * item rows, opens a details screen on tap and asks for confirmation before deleting. Deletion
 * drops the row from itemList at once, then deletes the matching Firestore document under the
 * current uid. The paging helpers expect the footer to be the last entry: addNullData appends it,
 * removeNull drops whatever is last, and addData appends the next page.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Interface.IItemClickListener
import com.calretra.Models.LastViews
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.firestore.FirebaseFirestore

/**
 * itemList is held as given and mutated in place by the deletion and paging methods, so the
 * caller's list and the adapter's rows stay the same object.
 */
class LastViewsAdapter(val context: Context, private val itemList: MutableList<Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder only tests for ITEM, so any
     * other value gets the loading layout.
     */
    val ITEM = 0
    /**
     * Used only by deleteFromLastViews.
     */
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Loaded once per adapter and applied to the episode label on every item bind.
     */
    private val face = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")

    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_last_views, parent, false)
            viewHolder = MyViewHolder(view)

        } else {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolderMyList(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // a null entry stands for the loading footer
        return if (itemList[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        // Null entries are the loading footer and need no binding.
        if (itemList[position] != null) {
            val viewHolder = holder as MyViewHolder
            val result = itemList[position] as LastViews

            Glide.with(context).load(result.image).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.image)

            viewHolder.episode.typeface = face
            viewHolder.name.text = result.name

            // An idType of "m" marks a movie, which shows a fixed label instead of result.episode;
            // any other idType is treated as a TV entry.
            if (result.idType == "m") {
                viewHolder.episode.text = "فيلم"
            } else {
                viewHolder.episode.text = result.episode
            }

            // Replaced on every bind so the listener captures this row's result; the id is passed
            // as a string extra under "id" to either details screen.
            viewHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    if (result.idType == "m") {
                        val i = Intent(context, DetailsMovieActivity::class.java)
                        i.putExtra("id", result.id.toString())
                        context.startActivity(i)
                    } else {
                        val i = Intent(context, DetailsNewTV::class.java)
                        i.putExtra("id", result.id.toString())
                        context.startActivity(i)
                    }
                }
            })

            // The position is read from holder.adapterPosition when the user confirms, not from
            // the bind-time position, so rows shifted by earlier deletions still resolve to the
            // right entry.
            viewHolder.btnDelete.setOnClickListener {
                val dialog =
                    AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage("تأكيد الحذف من قائمة آخر المشاهدات")
                        .setPositiveButton(
                            R.string.delete
                        ) { dialogInterface, i ->
                            deleteFromLastViews(
                                holder.adapterPosition,
                                holder.progressBar
                            )
                        }.setNegativeButton(
                            R.string.close
                        ) { dialogInterface, i ->
                            dialogInterface.dismiss()
                        }
                        .create()
                dialog.show()
            }
        }
    }

    /**
     * A tap anywhere on the row is forwarded to iItemClickListener with the current adapter
     * position; onBindViewHolder sets that listener through setClick on every item bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        lateinit var iItemClickListener: IItemClickListener
        var name: TextView = view.findViewById(R.id.text_name_last_views)
        var episode = view.findViewById(R.id.tv_last_views_epsode) as TextView
        var image: ImageView = view.findViewById(R.id.image_last_views)
        var btnDelete: ImageView = view.findViewById(R.id.btn_delete_last_views)
        var progressBar: ProgressBar = view.findViewById(R.id.progress_last_views)

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        init {
            view.setOnClickListener(this)

        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }
    }

    /**
     * Builds the document id by joining idType and id, for example "m" and 42 give "m42". If
     * Common.uid is null nothing happens. An invalid position or a non-LastViews entry throws
     * inside the try and is only logged.
     */
    fun deleteFromLastViews(position: Int, progressBar: ProgressBar) {
        try {
            val lastView: LastViews = itemList[position] as LastViews
            val docId = lastView.idType + lastView.id
            val uid = Common.uid

            uid?.let {
                progressBar.visibility = View.VISIBLE

                // The row disappears before the Firestore call, so the list shows it gone whatever
                // the outcome; completion only hides the progress bar and shows a toast.
                itemList.removeAt(position)
                notifyItemRemoved(position)

                // Documents live under MyList/LastViews/<uid>/<docId>.
                db.collection("MyList").document("LastViews").collection(uid).document(docId).delete().addOnCompleteListener {

                    if (it.isSuccessful) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()
                    } else {
                        progressBar.visibility = View.GONE
                        Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("MyListAdapterError", "error : ${e.message}")
        }
    }


    class LoadingViewHolderMyList(viw: View) : RecyclerView.ViewHolder(viw)

    /**
     * The footer's index is size - 1 after the append, e.g. 10 items plus footer notifies index
     * 10.
     */
    fun addNullData() {
        try {
        itemList.add(null)
        notifyItemInserted(itemList.size - 1)
        }catch (e:Exception){}
    }

    /**
     * After removing the last entry the new size equals its old index: with 11 entries, index 10
     * is removed and size becomes 10, so notifyItemRemoved(10) is correct.
     */
    fun removeNull() {
        try{
        itemList.removeAt(itemList.size - 1)
        notifyItemRemoved(itemList.size)
        }catch (e:Exception)
        {
            Log.d("TVShowAdapter","error remove null : $e")
        }
    }

  /**
   * Rebinds every row rather than only the appended range.
   */
  fun addData(items: List<Any?>) {
      try {
        itemList.addAll(items)
        notifyDataSetChanged()
      }
      catch (e:Exception){}
    }


}
