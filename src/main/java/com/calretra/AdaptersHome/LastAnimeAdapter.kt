/*
 * Shows a list of ItemData as cards inflated from layout_item, each with its image loaded by
 * Glide, its name and, for three animeType values only, a badge. Each view holder listens for
 * clicks and long clicks on its whole card and passes them, with its current adapter position, to
 * listener objects. onBindViewHolder replaces these listeners on every bind. A click picks a
 * details screen from idType and v2 and sends the id as a string extra named "id"; a long click
 * toasts the item's name.
 */
package com.calretra.AdaptersHome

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

class LastAnimeAdapter(private val context: Context, private val itemList: List<ItemData>): RecyclerView.Adapter<LastAnimeAdapter.MyViewHolder>()  {




    /**
     * Each holder finds its views once, when its view is inflated. Because holders are recycled,
     * the listeners it forwards to are swapped on each bind rather than kept per item.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener,View.OnLongClickListener{
        var image_item: ImageView
        val name: TextView
        val type: TextView
        val cardType: CardView


        /**
         * Both are set through setClick and setLongClick from onBindViewHolder, so a holder must
         * be bound before any tap reaches it.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener


        init {
            image_item = itemView.findViewById(R.id.itemImage)
            name = itemView.findViewById(R.id.tv_name_card_home)
            type = itemView.findViewById(R.id.tv_type_home)
            cardType = itemView.findViewById(R.id.card_type_home)

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }


        fun setClick(iItemClickListener: IItemClickListener){
            this.iItemClickListener = iItemClickListener
        }
        fun setLongClick(iItemLongClickListener: IItemLongClickListener){
            this.iItemLongClickListener = iItemLongClickListener
        }


        override fun onClick(v: View) {
            // adapterPosition is read when the tap happens, not when the holder was bound, so the
            // listener looks up whichever item the holder shows at that moment.
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, adapterPosition)
            // Returning true marks the long press as handled, so no ordinary click fires after it.
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is passed
        // only so the view gets the right layout params.
        return MyViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item, parent, false))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
         // DiskCacheStrategy.RESOURCE keeps only the decoded, transformed image in the disk cache,
         // not the downloaded source.
         Glide.with(context).load(itemList[position].image).diskCacheStrategy(
            DiskCacheStrategy.RESOURCE).into(holder.image_item)
        holder.name.text = itemList[position].name


        // Only these anime types show a type badge on the card
        when(itemList[position].animeType){
            "أونا" ->{
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "أونا"
            }
            "أوفا" ->{
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "أوفا"
            }
            "خاصة" ->{
                holder.cardType.visibility = View.VISIBLE
                holder.type.text = "خاصة"
            }
            else ->{
                // This branch clears the badge because a recycled holder may still show the badge
                // of an earlier item.
                holder.cardType.visibility = View.GONE
                holder.type.setText("")
            }
        }


        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                // This position is the tap-time adapterPosition passed in by onClick, and it
                // shadows the bind-time parameter of onBindViewHolder.
                when(itemList[position].idType){
                    "m" ->{
                        val intent = Intent(context, DetailsMovieActivity::class.java)
                        intent.putExtra("id", itemList[position].id.toString())
                        context.startActivity(intent)
                    }
                    "t" ->{
                        if (itemList[position].v2){
                            val intent = Intent(context, DetailsNewTV::class.java)
                            intent.putExtra("id", itemList[position].id.toString())
                            context.startActivity(intent)
                        }else{
                            val intent = Intent(context, DetailsTVShowActivity::class.java)
                            intent.putExtra("id", itemList[position].id.toString())
                            context.startActivity(intent)
                        }
                    }
                    else ->{
                        // Any idType other than "m" or "t" opens no screen and only shows this
                        // toast.
                        Toast.makeText(context, "حدث خطأ حاول مرة اخرى !", Toast.LENGTH_SHORT).show()
                    }
                }

            }

        })

        holder.setLongClick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {
                Toast.makeText(context, itemList[position].name, Toast.LENGTH_SHORT).show()
            }

        })
    }
}
