/*
 * Shows related items in a RecyclerView, where each non-null entry becomes an image card and each
 * null entry becomes a loading row. getItemViewType chooses the row kind from whether the entry is
 * null, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills only item
 * rows. Each bind gives the card new click and long-click listeners that capture that row's
 * ItemData. A tap opens one of three detail screens with the id as a string extra, and a long
 * press shows the name in a toast.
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
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Non-null entries must be ItemData, because onBindViewHolder casts them without a check. Null
 * entries are drawn as loading rows.
 */
class RelatedAdapter(val context: Context, var listItems: List<Any?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder. Any code other
     * than ITEM gets the loading layout.
     */
    val ITEM = 0
    val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layuout_item_card, parent, false)
            ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows stay as inflated, and only item rows are bound. The cast to ItemViewHolder
        // holds because getItemViewType returned ITEM for the same non-null entry.
        if (listItems[position] != null) {
            val currentViewHolder = holder as ItemViewHolder
            val result = listItems[position] as ItemData

            // The first match wins. An idType of "m" shows the movie label even if animeType is
            // set. Each of the three listed animeType values shows that same text as the label.
            // Anything else hides the badge and clears the text, so a recycled card keeps no
            // earlier label.
            when {
                result.idType == "m" -> {
                    currentViewHolder.cardType.visibility = View.VISIBLE
                    currentViewHolder.type.text = "فيلم"
                }
                result.animeType == "أونا" -> {
                    currentViewHolder.cardType.visibility = View.VISIBLE
                    currentViewHolder.type.text = "أونا"
                }
                result.animeType == "أوفا" -> {
                    currentViewHolder.cardType.visibility = View.VISIBLE
                    currentViewHolder.type.text = "أوفا"
                }
                result.animeType == "خاصة" -> {
                    currentViewHolder.cardType.visibility = View.VISIBLE
                    currentViewHolder.type.text = "خاصة"
                }
                else -> {
                    currentViewHolder.cardType.visibility = View.GONE
                    currentViewHolder.type.text = ""
                }
            }
            currentViewHolder.name.text = result.name
            currentViewHolder.setData(result)
            // The listener captures result from this bind, so it ignores the position it is called
            // with. The holder's next bind replaces this listener with a new one.
            currentViewHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    // An idType of "m" opens DetailsMovieActivity. Any other idType opens
                    // DetailsNewTV when v2 is true, and DetailsTVShowActivity otherwise. Each path
                    // puts the id, converted to a string, under the "id" key.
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
            currentViewHolder.setLongclick((object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {
                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
                }

            }))

        }

    }


    class LoadingViewHolder(viw: View) : RecyclerView.ViewHolder(viw) {}
    /**
     * This is an inner class so that setData can use the adapter's context for Glide. The whole
     * item view is the click target. It forwards taps and long presses, together with
     * adapterPosition, to the listeners assigned during binding.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
            View.OnLongClickListener {

        val imageMovie = view.findViewById<ImageView>(R.id.imageMovie)
        val name = view.findViewById<TextView>(R.id.tv_name_card)
        val type = view.findViewById<TextView>(R.id.tv_type)
        val cardType = view.findViewById<CardView>(R.id.card_type)
        /**
         * These are reassigned on every bind through setclick and setLongclick.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {


            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }


        fun setData(result: ItemData) {
            // DiskCacheStrategy.RESOURCE stores the decoded, transformed image on disk instead of
            // the original downloaded data.
            Glide.with(context).load(result.image).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageMovie)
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

        /**
         * Returning true consumes the long press, so the view does not also report a click when
         * the finger lifts.
         */
        override fun onLongClick(v: View?): Boolean {
            iItemLongClickListener.onItemLongClickListener(v!!, adapterPosition)
            return true
        }

    }
}
