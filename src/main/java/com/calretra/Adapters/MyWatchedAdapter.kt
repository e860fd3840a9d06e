/*
 * Shows a user's saved watch-list entries in a RecyclerView, where each Watched entry becomes a
 * row and each null entry becomes a loading spinner at the end of a paged list. Binding gives each
 * row three actions: a tap that opens a movie screen or one of two TV screens, a long press that
 * toasts the title, and a delete button that asks for confirmation before calling
 * deleteFromMyList. Deletion is optimistic: the row leaves the list at once, the Firestore field
 * named by Common.watchedMyListType is set to false, and the row is reinserted if the write fails.
 * removeNull drops whatever entry is last, so it has to run before addData appends the next page.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.calretra.Interface.IItemLongClickListener
import com.calretra.Models.Watched
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.firestore.FirebaseFirestore

class MyWatchedAdapter(val context: Context, var listItems: MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for non-null entries, while LOADING is the type for null entries; getItemViewType
     * and onCreateViewHolder both branch on these values, so the two must differ.
     */
    var ITEM = 0
        private set
    val LOADING = 1
    private val db = FirebaseFirestore.getInstance()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any type other than ITEM, which here can only be LOADING, gets the spinner layout.
        if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_downloads, parent, false)
            holder = ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry marks the loading footer, and every other entry is cast to Watched when it
        // is bound.
        return if (listItems!![position] != null) {
            ITEM
        } else LOADING
    }

    override fun getItemCount(): Int {
        return listItems!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows are skipped here, so a LoadingViewHolder is never cast to ItemViewHolder.
        if (listItems!![position] != null) {
            val itemHolder = holder as ItemViewHolder
            val result = listItems!![position] as Watched
            // Resets the row spinner, which deleteFromMyList may have left visible on this
            // recycled holder.
            itemHolder.progressBar.visibility = View.GONE
            itemHolder.setData(result)
            itemHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // An idType of "m" opens the movie screen. Any other idType opens a TV screen,
                    // and v2 chooses DetailsNewTV over DetailsTVShowActivity. All three screens
                    // receive the id as a string extra.
                    if (result.idType == "m") {
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", result.id.toString())
                        context.startActivity(intent)
                    } else {
                        if (result.v2) {
                            val intent = Intent(context, DetailsNewTV::class.java)
                            intent.putExtra("id", result.id.toString())
                            context.startActivity(intent)
                        } else {
                            val intent = Intent(context, DetailsTVShowActivity::class.java)
                            intent.putExtra("id", result.id.toString())
                            context.startActivity(intent)
                        }
                    }
                }
            })
            itemHolder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }
            })

            holder.btnDelete.setOnClickListener(View.OnClickListener {
                // Stays empty when the list type is not one of the three known values, so the
                // dialog message then ends without a list name.
                var list_name = ""
                when (Common.watchedMyListType) {
                    "watching_now" -> {
                        list_name = "اشاهدها حالياً"
                    }

                    "watched_done" -> {
                        list_name = "تم مشاهدتها"
                    }

                    "would_like_watch_it" -> {
                        list_name = "أرغب بمشاهدتها"
                    }
                }
                val dialog = AlertDialog.Builder(context, R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage("تأكيد الحذف من قائمة $list_name")
                    .setPositiveButton(R.string.delete) { dialog, which ->
                        val id = result.idType + "" + result.id
                        // The document id is idType followed by id, so "m" and 550 give "m550".
                        // The position is read when the user confirms rather than at bind time, so
                        // it reflects any rows that shifted in between.
                        deleteFromMyList(
                            id,
                            holder.getAdapterPosition(),
                            holder.progressBar
                        )
                    }
                    .setNegativeButton(
                        R.string.close,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog!!.dismiss()
                            }

                        })
                    .create()

                dialog.show()
            })
        }
    }

    // Removes the item locally and clears the current list flag of its Firestore document
    fun deleteFromMyList(id: String?, position: Int, progressBar: ProgressBar) {
        try {
            // Without a uid nothing happens: the row stays in the list and no spinner is shown.
            val uid = Common.uid
            if (uid != null) {
                progressBar.visibility = View.VISIBLE
                var column_name = Common.watchedMyListType
                // A null list type is passed to the update as an empty field name.
                if (column_name == null)
                    column_name = ""
                // The row is removed before the write finishes so the UI updates immediately, and
                // the removed entry is kept for rollback.
                val removed = listItems!!.removeAt(position)
                notifyItemRemoved(position)
                // The path is MyList/MyListV2/<uid>/<id>. Only the list flag is set to false, and
                // the document itself is kept.
                val df = db.collection("MyList").document("MyListV2").collection(uid).document(
                    id!!
                )
                df.update(column_name, false).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()
                    } else {
                        progressBar.visibility = View.GONE
                        // Clamped because the list may have shrunk while the write was pending.
                        // For example, position 5 with only 3 items left reinserts at index 3,
                        // which is the end of the list.
                        val back = minOf(position, listItems!!.size)
                        listItems!!.add(back, removed)
                        notifyItemInserted(back)
                        Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception thrown in this method is logged and not rethrown.
            Log.d("MyListAdapterError", "error : " + e.message)
        }
    }

    /**
     * Registers itself as the click and long-click listener of its root view in init, and forwards
     * both events with adapterPosition to the listeners set through setclick and setLongclick.
     */
    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        val image: ImageView
        val name: TextView
        val type: TextView
        /**
         * lateinit, so a click arriving before setclick would throw; onBindViewHolder sets both
         * listeners on every bind.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val animeType: TextView
        val btnDelete: ImageView
        val progressBar: ProgressBar
        fun setData(result: Watched) {
            Glide.with(context)
                .load(result.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(image)
            name.setText(result.name)
            type.setText(result.type)
            // "m" gets a fixed movie label. "t" shows animeType only for v2 entries where it is
            // non-empty, and a fixed series label otherwise. Any other idType shows an empty
            // string.
            animeType.setText(
                when (result.idType) {
                    "m" -> "فيلم"
                    "t" -> if (result.v2) { if ( result.animeType != ""){
                        result.animeType
                    }else{"مسلسل"}

                    } else "مسلسل"
                    else -> ""
                }
            )
        }

        fun setclick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }


        override fun onClick(v: View?) {
            iItemClickListener.onItemClickListener(v!!, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, adapterPosition)
            // Returning true consumes the long press, so the ordinary click does not also fire.
            return true
        }

        init {
            image = view.findViewById(R.id.image_EP_downloads)
            name = view.findViewById(R.id.text_name)
            type = view.findViewById(R.id.text_type_MyList)
            animeType = view.findViewById(R.id.text_animeType_type)
            btnDelete = view.findViewById(R.id.btn_delete)
            progressBar = view.findViewById(R.id.progress_myList)
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }
    }

    /**
     * Binds no data and only displays loading_layout.
     */
    class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(
        viw
    )

    /**
     * Appends the null footer and notifies its index; for example, with 10 items the footer is
     * inserted at index 10.
     */
    fun addNullData() {
        try {
            listItems!!.add(null)
            notifyItemInserted(listItems!!.size - 1)
        } catch (e: Exception) {
        }
    }

    fun removeNull() {
        try {
            // Removes the last entry whether or not it is null. After the removal, size equals the
            // old last index, which is why size is the value passed to notifyItemRemoved. On an
            // empty list the exception is caught and logged.
            listItems!!.removeAt(listItems!!.size - 1)
            notifyItemRemoved(listItems!!.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    fun addData(items: ArrayList<Any>) {
        try {
            listItems!!.addAll(items)
            // Redraws the whole list instead of notifying only the inserted range.
            notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

}
