/*
 * Shows a user's saved movies in a RecyclerView, where each movie row sits beside an optional
 * loading row that addNullData appends and removeNull takes off. More rows are appended through
 * addData. Each movie row loads its picture with Glide and opens DetailsMovieActivity with the
 * movie id when tapped. It also has a delete button that asks for confirmation first. Deleting
 * removes the row at once, then deletes the matching Firestore document under the user's uid, and
 * puts the row back if that call fails. The adapter keeps and changes the list it was given, so
 * any change made to that list elsewhere needs a matching notify call.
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
import com.calretra.Models.MyList
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.ui.details.DetailsMovieActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore

class MoviesMyListAdapter(private val context: Context, private val itemList: MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These view type codes come from getItemViewType and are checked in onCreateViewHolder, which
     * gives every type other than ITEM the loading layout.
     */
    val LOADING = 1
    val ITEM = 0
    /**
     * Only deleteFromMyList uses this Firestore client.
     */
    private val db = FirebaseFirestore.getInstance()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            viewHolder =
                MyViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_downloads, parent, false)
                )
        } else {
            viewHolder =
                LoadingViewHolderMyList(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.loading_layout, parent, false)
                )
        }
        return viewHolder
    }

    // A null entry stands for the loading row at the end of the list
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] != null) ITEM else LOADING
    }

    class LoadingViewHolderMyList(viw: View) :
        RecyclerView.ViewHolder(viw) {}

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows are null and have nothing to bind, so only movie rows pass this check.
        if (itemList[position] != null) {
            val itemHolder = holder as MyViewHolder

            val myList = itemList[position] as MyList
            // Hidden on every bind because holders are reused, and deleteFromMyList shows this
            // bar.
            itemHolder.progressBar.visibility = View.GONE

            Glide.with(context).load(myList.image).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(itemHolder.image)

            itemHolder.name.text = myList.name
            itemHolder.type.text = myList.type
            itemHolder.animeType.text = "فيلم"

            // The listener is replaced on each bind so that it holds this row's movie.
            // MyViewHolder.onClick depends on it being set here before any tap.
            itemHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", myList.id.toString())
                    context.startActivity(intent)
                }
            })
            itemHolder.btnDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val dialog = AlertDialog.Builder(context, R.style.MyDialogTheme)
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage("تأكيد الحذف من قائمة أفلامي المفضلة")
                        .setPositiveButton(R.string.delete, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                // adapterPosition is read when the user confirms, not when the row
                                // was bound. This way it reflects rows removed in the meantime.
                                deleteFromMyList(
                                    itemHolder.adapterPosition,
                                    itemHolder.progressBar
                                )
                            }
                        })
                        .setNegativeButton(R.string.close, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                dialogInterface.dismiss()
                            }
                        })
                        .create()
                    dialog.show()
                }
            })
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var name: TextView
        var animeType: TextView
        val type: TextView
        var image: ImageView
        var btnDelete: ImageView
        var progressBar: ProgressBar

        init {
            name = view.findViewById(R.id.text_name)
            animeType = view.findViewById(R.id.text_animeType_type)
            type = view.findViewById(R.id.text_type_MyList)
            image = view.findViewById(R.id.image_EP_downloads)
            btnDelete = view.findViewById(R.id.btn_delete)
            progressBar = view.findViewById(R.id.progress_myList)
            view.setOnClickListener(this)
        }

        /**
         * A tap before setClick would throw here. onBindViewHolder sets it for every movie row.
         */
        lateinit var iItemClickListener: IItemClickListener

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }
    }

    /**
     * Runs an optimistic delete. The row leaves the list before Firestore answers, the progress
     * bar shows while the call runs, and a failure puts the same MyList object back into the list.
     */
    internal fun deleteFromMyList(position: Int, progressBar: ProgressBar) {

        try {
            val myList = itemList[position] as MyList
            // This value is the document id under MyList/MyList/{uid}.
            val idTypeId = myList.idType + myList.id
            val uid = Common.uid
            // Without a uid, nothing is removed and the user gets no message.
            if (uid != null) {
                progressBar.visibility = View.VISIBLE
                itemList.removeAt(position)
                notifyItemRemoved(position)
                db.collection("MyList")
                    .document("MyList")
                    .collection(uid)
                    .document(idTypeId)
                    .delete()
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(it: Task<Void>) {
                            if (it.isSuccessful) {
                                progressBar.visibility = View.GONE
                                Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()
                            } else {
                                progressBar.visibility = View.GONE
                                // The insert point is clamped because the list may have shrunk
                                // while the delete ran. For example, removing index 4 of 5 leaves
                                // 4 entries. If one more row goes meanwhile, the size is 3, so the
                                // movie returns at index 3, the end, instead of throwing.
                                val back = minOf(position, itemList.size)
                                itemList.add(back, myList)
                                notifyItemInserted(back)
                                Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    })
            }
        } catch (e: java.lang.Exception) {
            // A bad position or an entry that is not a MyList fails before anything is removed. It
            // is only logged, and the list stays as it was.
            Log.d("MyListAdapterError", "error : " + e.message.toString())
        }


    }


    fun addNullData() {
        try {
            // The appended null becomes the loading row, and size - 1 is its index.
            itemList.add(null)
            notifyItemInserted(itemList.size - 1)
        } catch (e: Exception) {
        }
    }

    fun removeNull() {
        try {
            // This removes whatever entry is last. After the removal, the old last index equals
            // the new size: with 5 entries, index 4 is removed and notifyItemRemoved(4) follows.
            // On an empty list the exception is logged.
            itemList.removeAt(itemList.size - 1)
            notifyItemRemoved(itemList.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : " + e.toString())
        }
    }

    fun addData(items: List<Any?>) {
        try {
            // New items go after every existing entry, including a loading row still at the end.
            // Call removeNull first if the loading row is to stay last.
            itemList.addAll(items)
            // The whole list is refreshed, not just the appended range.
            notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }

}
