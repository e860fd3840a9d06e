/*
 * Binds a fixed list of ItemData to image cards that show a picture, a name and an optional type
 * badge. Each holder registers itself as the view's click and long-click listener when it is
 * created. onBindViewHolder then installs fresh callbacks on every bind, and the holder forwards
 * taps to them with the holder's current adapter position. A tap opens a details activity chosen
 * by idType and v2, passing the item id as a string extra; a long press shows the item name in a
 * toast.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.calretra.Interface.IItemClickListener
import com.calretra.Interface.IItemLongClickListener
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.layuout_item_card.view.*

class SimilarAdapter(private val context: Context, private val itemList: List<ItemData>) : RecyclerView.Adapter<SimilarAdapter.MySimilarViewHolder>() {
    // onBindViewHolder sets both callbacks, so every holder has them before it is shown and can be
    // tapped.
    public inner class MySimilarViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        var image_item: ImageView = view.findViewById<View>(R.id.imageMovie) as ImageView
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener
        val name = view.tv_name_card
        val type = view.tv_type
        val cardType = view.card_type

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so the callback indexes the item the holder
            // shows now, not the one it was first bound to.
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, adapterPosition)
            // Returning true consumes the long press, so no ordinary click follows it.
            return true
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySimilarViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        val view = LayoutInflater.from(context).inflate(
            R.layout.layuout_item_card,
            parent, false
        )
        return MySimilarViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MySimilarViewHolder, position: Int) {
        // RESOURCE caches the decoded image on disk, and skipMemoryCache(true) keeps it out of
        // Glide's memory cache.
        Glide.with(context)
            .load(itemList[position].image)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache(true)
            .into(holder.image_item)


        // Items with idType "m" always show the badge with the movie label. Other items show it
        // only when animeType is one of three known labels, echoing that label. Any other value
        // hides the badge and empties its text, which a recycled holder needs so it does not keep
        // the previous row's badge.
        when {
            (itemList[position].idType == "m") -> {
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "فيلم"
            }
            else -> {
                when (itemList[position].animeType) {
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
            }
        }
        holder.name.text = itemList[position].name
        //start activity
        holder.setClick(object : IItemClickListener {
             // pos is the click-time position passed by the holder, not the position captured at
             // bind time.
             override fun onItemClickListener(view: View, pos: Int) {

                // "t" with v2 true opens DetailsNewTV, "t" with v2 false opens
                // DetailsTVShowActivity, and any other idType, "m" included, opens
                // DetailsMovieActivity. Each passes the id under the "id" key as a String.
                if (itemList[pos].idType == "t") {
                    if (itemList[pos].v2) {
                        val intent = Intent(context, DetailsNewTV::class.java)

                        intent.putExtra("id", itemList[pos].id.toString())
                        context.startActivity(intent)
                    } else {
                        val intent = Intent(context, DetailsTVShowActivity::class.java)

                        intent.putExtra("id", itemList[pos].id.toString())
                        context.startActivity(intent)

                    }
                } else {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", itemList[pos].id.toString())

                    context.startActivity(intent)

                }
            }
        })

        holder.setLongClick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, pos: Int) {
                // Uses LENGTH_LONG, unlike the short toast in TVShowAdapter.
                Toast.makeText(context, itemList[pos].name, Toast.LENGTH_LONG).show()
            }

        })

    }


}
