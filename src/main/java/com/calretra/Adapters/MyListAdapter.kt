/*
 * Shows a saved list of movies and TV shows in a RecyclerView, where null entries act as
 * loading-row placeholders for paging. Binding fills each row, sends a tap to the matching details
 * screen and adds a confirmed delete button. Deletion removes the row at once and then deletes the
 * Firestore document under the user's uid. If the delete fails, the row is put back. Callers use
 * addNullData, removeNull and addData to show a loading row at the end and append the next page.
 */
package com.calretra.Adapters

import android.annotation.SuppressLint
import android.content.Context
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
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.firestore.FirebaseFirestore

class MyListAdapter(
    val context: Context,
    private val itemList: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

    /**
     * Firestore handle used only by deleteFromMyList.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; any type
     * other than ITEM inflates the loading layout.
     */
    val ITEM: Int = 0
    val LOADING: Int = 1


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        var name: TextView
        var animeType: TextView
        val type: TextView
        var image: ImageView
        var btnDelete: ImageView
        var progressBar : ProgressBar
        /**
         * Set by setClick during binding; a tap before any bind would throw because the property
         * is still uninitialized.
         */
        lateinit var iItemClickListener: IItemClickListener

        init {
            name = view.findViewById(R.id.text_name)
            animeType = view.findViewById(R.id.text_animeType_type)
            type = view.findViewById(R.id.text_type_MyList)
            image = view.findViewById(R.id.image_EP_downloads)
            btnDelete = view.findViewById(R.id.btn_delete)
            progressBar = view.findViewById(R.id.progress_myList)
            view.setOnClickListener(this)
        }

        fun setClick(onItemClick: IItemClickListener) {
            iItemClickListener = onItemClick
        }

        override fun onClick(v: View) {
            // Passes the holder's current adapter position, not the position it was bound at.
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }
    }


    /**
     * Holder for the null placeholder row; it has no fields and is never bound.
     */
    class LoadingViewHolderMyList(viw: View) : RecyclerView.ViewHolder(viw)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_downloads, parent, false)
            MyViewHolder(itemView)
        } else {
            val loadingView =
                LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolderMyList(loadingView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry marks the loading row, so nulls must only be added through addNullData.
        return if ((itemList[position] != null)) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows are skipped here; every non-null entry is assumed to be a MyList, so the
        // cast fails for any other type.
        if (itemList[position] != null) {
            val viewHolder = holder as MyViewHolder
            val result = itemList[position] as MyList?
            viewHolder.progressBar.visibility = View.GONE

            Glide.with(context).load(result!!.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(viewHolder.image)
            viewHolder.name.text = result.name
            viewHolder.type.text = result.type
            // Movies ("m") get a fixed label. Shows ("t") use their own animeType only when v2 is
            // true and animeType is non-empty. Any other idType leaves the label blank.
            viewHolder.animeType.text = when (result.idType) {
                "m" -> "فيلم"
                "t" -> if(result.v2!! && result.animeType != ""){
                    result.animeType
                }else "مسلسل"
                else -> ""
            }

            // The listener is replaced on each bind, so a recycled holder always opens the row it
            // currently shows.
            viewHolder.setClick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    when (result.idType) {
                        "m" -> {
                            val intent = Intent(context, DetailsMovieActivity::class.java)
                            intent.putExtra("id", result.id.toString())
                            context.startActivity(intent)
                        }

                        "t" -> {
                            // v2 selects which TV details screen opens; a null v2 throws here.
                            if (result.v2!!) {
                                val newTV = Intent(context, DetailsNewTV::class.java)
                                newTV.putExtra("id", result.id.toString())
                                context.startActivity(newTV)
                            } else {
                                val oldTV = Intent(context, DetailsTVShowActivity::class.java)
                                oldTV.putExtra("id", result.id.toString())
                                context.startActivity(oldTV)
                            }
                        }

                        else -> {
                            Toast.makeText(context, "حاول مرة اخرى !", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
            viewHolder.btnDelete.setOnClickListener {
                val dialog = AlertDialog.Builder(context, R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage("تأكيد الحذف من قائمة أنمياتي المفضلة")
                    .setPositiveButton(R.string.delete) { _, _ ->
                        deleteFromMyList(
                            holder.adapterPosition,
                            holder.progressBar
                        )
                    }
                    .setNegativeButton(R.string.close) { dialogInterface, i -> dialogInterface.dismiss() }
                    .create()
                dialog.show()
            }
        }
    }

    /**
     * Removes the row first and then deletes the remote document. On failure the item is restored.
     * Without a uid, nothing is removed.
     */
    fun deleteFromMyList(position: Int, progressBar: ProgressBar) {
        try {
            val result = itemList[position] as MyList?
            val doc = result!!.idType + result.id
            val uid = Common.uid
            if (uid != null) {
                progressBar.visibility = View.VISIBLE
                // The removal happens before the network call, so the list updates without
                // waiting.
                itemList.removeAt(position)
                notifyItemRemoved(position)
                db.collection("MyList")
                    .document("MyList")
                    .collection(uid)
                    .document(doc)
                    .delete().addOnCompleteListener { task ->
                        if (task.isSuccessful){
                            progressBar.visibility = View.GONE
                            Toast.makeText(context, "تم الحذف بنجاح", Toast.LENGTH_SHORT).show()
                        } else {
                            progressBar.visibility = View.GONE
                            // The list may have shrunk while the delete ran, so the index is
                            // clamped. For example, position 5 with a current size of 3 reinserts
                            // at index 3.
                            val back = minOf(position, itemList.size)
                            itemList.add(back, result)
                            notifyItemInserted(back)
                            Toast.makeText(context, "لم يتم الحذف حاول مرة اخرى!", Toast.LENGTH_SHORT).show()
                        }
                    }
            }
        } catch (e: Exception) {
            // Errors such as a stale position or a failed cast are only logged.
            Log.d("MyListAdapterError", "error : " + e.message)
        }
    }

    /**
     * Appends the loading placeholder at the end and notifies only that new index.
     */
    fun addNullData() {
        try {
            itemList.add(null)
            notifyItemInserted(itemList.size - 1)
        } catch (_: Exception) {
        }
    }

    /**
     * Assumes the last entry is the placeholder. For example, with size 11 it removes index 10,
     * and the new size, 10, is the removed index. An empty list throws, and the error is logged.
     */
    fun removeNull() {
        try {
            itemList.removeAt(itemList.size - 1)
            notifyItemRemoved(itemList.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends a page and refreshes the whole list; call removeNull first so the placeholder does
     * not stay in the middle.
     */
    fun addData(items: List<Any?>) {
        try {
            itemList.addAll(items)
            notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }
}
