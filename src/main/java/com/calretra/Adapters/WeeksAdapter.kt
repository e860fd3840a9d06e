/*
 * Binds a list of ItemData records into cards. onCreateViewHolder inflates layout_item, and
 * onBindViewHolder loads the image through Glide, sets the name, shows a type badge for three
 * recognised animeType values and installs fresh click handlers on the holder. A tap opens one of
 * two details screens, chosen by the item's v2 flag, and passes the item's id as a string extra
 * under "id". A long press shows the item's name in a toast. Every entry in itemList must be
 * non-null, because each access uses !! and a null entry throws NullPointerException.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Interface.IItemClickListener
import com.calretra.Interface.IItemLongClickListener
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class WeeksAdapter(
    private val context: Context,
    private val itemList: List<ItemData?>
) : RecyclerView.Adapter<WeeksAdapter.MyViewHolder>() {
    /**
     * Holds the card views and acts as its own click and long-click listener. setClick and
     * setLongClick must run before any tap reaches onClick or onLongClick, since the lateinit
     * fields are unset until then. onBindViewHolder calls both on every bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {
        var image_item: ImageView
        val name: TextView
        val type: TextView
        val cardType: CardView
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            // adapterPosition is the holder's position in the adapter at the moment of the tap, so
            // the listener looks up the item the card shows now.
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, adapterPosition)
            // Returning true consumes the long press, so the ordinary click does not also fire for
            // the same touch.
            return true
        }

        init {
            image_item = view.findViewById(R.id.itemImage)
            name = view.findViewById(R.id.tv_name_card_home)
            type = view.findViewById(R.id.tv_type_home)
            cardType = view.findViewById(R.id.card_type_home)
            // Both listeners go on the whole card view, so a tap anywhere on the card counts, not
            // just on the image or text.
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // DiskCacheStrategy.RESOURCE keeps only the decoded, transformed image in the disk cache,
        // not the originally downloaded data.
        Glide.with(context).load(itemList[position]!!.image)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(holder.image_item)
        // Three fixed animeType strings show the badge with that same text. Any other value,
        // including null, hides the badge and clears its text. This matters because a recycled
        // holder may still carry the badge of an earlier item.
        when (itemList[position]!!.animeType) {
            "\u062e\u0627\u0635\u0629" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "\u062e\u0627\u0635\u0629"
            }

            "\u0623\u0648\u0646\u0627" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "\u0623\u0648\u0646\u0627"
            }

            "\u0623\u0648\u0641\u0627" -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "\u0623\u0648\u0641\u0627"
            }

            else -> {
                holder.cardType.visibility = View.GONE
                holder.type.text = ""
            }
        }
        holder.name.text = itemList[position]!!.name

        // Event
        holder.setClick(object : IItemClickListener {
            override fun onItemClickListener(view: View, position: Int) {
                // position here is the value passed in from onClick. It shadows the bound position
                // of onBindViewHolder.
                if (itemList[position]!!.v2.not()) {
                    val intent = Intent(context, DetailsTVShowActivity::class.java)
                    intent.putExtra("id", itemList[position]!!.id.toString())
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, DetailsNewTV::class.java)
                    intent.putExtra("id", itemList[position]!!.id.toString())
                    context.startActivity(intent)
                }
            }
        })
        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                Toast.makeText(context, itemList[position]!!.name, Toast.LENGTH_LONG).show()
            }
        })
    }
}
