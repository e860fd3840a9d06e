/*
 * Shows a growing list of TV-show cards in which null entries stand for a loading row at the end.
 * getItemViewType maps null to LOADING and anything else to ITEM, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder fills only ITEM rows, and their tap callbacks capture the
 * bound ItemData directly. addNullData appends a placeholder and removeNull drops the last entry,
 * so removeNull must run while that placeholder is still last. addData appends a page and clear
 * empties the list.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.calretra.Interface.IItemClickListener
import com.calretra.Interface.IItemLongClickListener
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.layuout_item_card.view.*

public class TVShowAdapter(val context: Context, var listItems: MutableList<Any?>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // The view-type codes only need to differ from each other.
    public val ITEM: Int = 0
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.layuout_item_card, parent, false)
                viewHolder = ItemViewHolder(view)

        } else {

            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            viewHolder = LoadingViewHolder(view)
        }

        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the loading row; every other entry is treated as a card.
        return if (listItems[position] != null) ITEM else LOADING

    }


    override fun getItemCount(): Int {
        return listItems.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (listItems[position] != null) {
                val viewHolder = holder as ItemViewHolder
                // Every non-null entry must be an ItemData, or this cast throws.
                val result = listItems[position] as ItemData
                viewHolder.setData(result)
                // After the cast above, holder is smart-cast to ItemViewHolder, so name, type and
                // cardType are reachable directly.
                holder.name.text = result.name
                // The same badge rule as SimilarAdapter but with no movie branch, because every
                // card here is treated as a show. The else branch resets the badge for recycled
                // holders.
                when (result.animeType) {
                    "أوفا" -> {
                        holder.cardType.visibility = View.VISIBLE
                        holder.type.text = "أوفا"
                    }
                    "خاصة" -> {
                        holder.cardType.visibility = View.VISIBLE
                        holder.type.text = "خاصة"
                    }
                    "أونا" -> {
                        holder.cardType.visibility = View.VISIBLE
                        holder.type.text = "أونا"
                    }
                    else -> {
                        holder.cardType.visibility = View.GONE
                        holder.type.text = ""
                    }
                }

                // The callback ignores pos and uses result captured at bind. v2 alone picks
                // DetailsNewTV or DetailsTVShowActivity, with the id sent as a String under "id".
                holder.setclick(object : IItemClickListener {
                    override fun onItemClickListener(view: View, pos: Int) {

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

                })
                holder.setLongclick(object : IItemLongClickListener {
                    override fun onItemLongClickListener(view: View, pos: Int) {
                        Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                    }

                })
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
            View.OnLongClickListener {
        val imageMovie = view.imageMovie
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val name = view.tv_name_card
        val type = view.tv_type
        val cardType = view.card_type
        fun setData(result: ItemData) {
            // Unlike SimilarAdapter, this request leaves Glide's memory cache enabled.
            Glide.with(context)
                    .load(result.image)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageMovie)

        }

        init {

            // Registered once per holder, while the callbacks behind it are replaced on each bind.
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setclick(itemClickListener: IItemClickListener) {

            iItemClickListener = itemClickListener
        }

        fun setLongclick(itemLongClickListener: IItemLongClickListener) {
            iItemLongClickListener = itemLongClickListener
        }

        override fun onClick(view: View) {
            iItemClickListener.onItemClickListener(view, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, adapterPosition)
            return true
        }

    }


    // Has no fields, because loading rows are never bound.
    inner class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw) {

    }


    fun addNullData() {
        try {
            listItems.add(null)
            // After the add, size - 1 is the placeholder's index: 20 items become 21, and index 20
            // is notified.
            notifyItemInserted(listItems.size - 1)


        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error add null : $e")
        }


    }

    fun removeNull() {

        try {
            // Removes the last entry, whatever it is. After removal, size equals the old last
            // index: 21 entries become 20, and index 20 is notified. On an empty list removeAt
            // throws, and the catch only logs it.
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error remove null : $e")
        }

    }

    fun clear() {
        // The size is captured before clear sets it to 0, so the removed range covers every former
        // row.
        val size = listItems.size
        listItems.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun addData(items: List<Any?>) {

        try {
            listItems.addAll(items)
            // Rebinds every row rather than notifying an inserted range. Any exception is only
            // logged.
            notifyDataSetChanged()


        } catch (e: Exception) {
            Log.d("TVShowAdapter", "error add data : $e")
        }


    }


}
