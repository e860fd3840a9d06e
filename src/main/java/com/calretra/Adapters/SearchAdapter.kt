/*
 * Shows search results as image cards, one per ItemDataSearch entry, all using the same card
 * layout. onBindViewHolder loads the image, sets the type badge and the name, then gives the
 * holder new click and long-click listeners. Both listeners read the item again from items, using
 * the position the holder reports at the moment of the gesture. A tap opens a movie screen or one
 * of two TV screens with the id as a string extra. A long press shows the name in a toast.
 */
package com.calretra.Adapters

import android.content.Context
import android.content.Intent
import android.util.Log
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
import com.calretra.Models.ItemDataSearch
import com.calretra.R
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Every row uses the same layout, so getItemViewType is left at its default.
 */
class SearchAdapter(private val context: Context, private val items: List<ItemDataSearch>) :
    RecyclerView.Adapter<SearchAdapter.viewHolder>() {

    /**
     * The whole card is the click target. It forwards taps and long presses, with adapterPosition,
     * to the listeners set on each bind.
     */
    inner class viewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        val image = view.findViewById<ImageView>(R.id.imageMovie)
        val name = view.findViewById<TextView>(R.id.tv_name_card)
        val type = view.findViewById<TextView>(R.id.tv_type)
        val cardType = view.findViewById<CardView>(R.id.card_type)

        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener = iItemClickListener
        }

        fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener = iItemLongClickListener
        }

        /**
         * adapterPosition is the row's current index in the adapter. The listeners below use it to
         * index items.
         */
        override fun onClick(view: View?) {
            iItemClickListener.onItemClickListener(view!!, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, adapterPosition)
            return true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layuout_item_card, parent, false)
        return viewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: viewHolder, position: Int) {
        // Any exception while binding is caught and dropped, leaving the card with whatever it
        // showed before. The listeners below are attached either way.
        try {
            Glide.with(context).load(items[position].image).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(holder.image)
            // The first match wins. An idType of "m" shows the movie label even if animeType is
            // set. Each of the three listed animeType values shows that text as the label.
            // Anything else hides the badge and clears the text, so a recycled card keeps no
            // earlier label.
            when {
                items[position].idType == "m" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "فيلم"
                }
                items[position].animeType == "أونا" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أونا"
                }
                items[position].animeType == "أوفا" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "أوفا"
                }
                items[position].animeType == "خاصة" -> {
                    holder.cardType.visibility = View.VISIBLE
                    holder.type.text = "خاصة"
                }
                else -> {
                    holder.cardType.visibility = View.GONE
                    holder.type.text = ""
                }
            }
            holder.name.text = items[position].name
        } catch (e: Exception) {
        }

        holder.setClick(object : IItemClickListener {
            // The position here is the one passed from onClick, not the bind-time position, so the
            // lookup reads the list as it stands when tapped.
            override fun onItemClickListener(view: View, position: Int) {
                try {
                    // Only idType values "m" and "t" open a screen. Any other value does nothing
                    // on tap. Any exception raised here is logged with its message under the
                    // "searchAdapter" tag.
                    when (items[position].idType) {
                        "m" -> {
                            val intent = Intent(context, DetailsMovieActivity::class.java)
                            intent.putExtra("id", items[position].id.toString())
                            context.startActivity(intent)
                        }
                        "t" -> {
                            // v2 is nullable here. True opens DetailsNewTV, while false and null
                            // both open DetailsTVShowActivity. Each path passes the id as a string
                            // under the "id" key.
                            if (items[position].v2 != null) {
                                if (items[position].v2!!) {
                                    val intent = Intent(context, DetailsNewTV::class.java)
                                    intent.putExtra("id", items[position].id.toString())
                                    context.startActivity(intent)
                                } else {
                                    val intent = Intent(context, DetailsTVShowActivity::class.java)
                                    intent.putExtra("id", items[position].id.toString())
                                    context.startActivity(intent)
                                }
                            } else {
                                val intent = Intent(context, DetailsTVShowActivity::class.java)
                                intent.putExtra("id", items[position].id.toString())
                                context.startActivity(intent)
                            }

                        }
                    }
                } catch (e: Exception) {
                    Log.d("searchAdapter", "error : ${e.message}")
                }
            }

        })
        holder.setLongclick(object : IItemLongClickListener {
            override fun onItemLongClickListener(view: View, position: Int) {
                // The name is looked up by the position given when the long press happens.
                Toast.makeText(context, items[position].name, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
