/*
 * Shows ItemData as episode cards from layout_item_episode, each with its image loaded by Glide
 * and its name drawn in a font loaded from the app's assets. Taps flow the same way as in
 * LastAnimeAdapter: each holder sends clicks and long clicks, with its adapter position, to
 * listeners that onBindViewHolder installs anew on each bind. A click opens a TV details screen
 * only when idType is "t". It picks DetailsNewTV when v2 is true and DetailsTVShowActivity
 * otherwise, and passes the id as a string extra "id". A long click toasts the name.
 */
package com.calretra.AdaptersHome

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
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

class LastEpisodeAdapter(private val context: Context,private  val  itemList: List<ItemData>): RecyclerView.Adapter<LastEpisodeAdapter.MyViewHolder>()
{

    /**
     * Views are looked up once per inflated layout; binding only changes their contents.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener,View.OnLongClickListener{
       var image_item: ImageView
        var name: TextView

        /**
         * Replaced on every bind, so they always point at listeners built for the holder's latest
         * bind.
         */
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener


        init {
            image_item = itemView.findViewById(R.id.itemImage_episode)
             name = itemView.findViewById(R.id.tv_episode_card)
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
            // The position is taken at tap time, so it matches where the holder sits when touched.
            iItemClickListener.onItemClickListener(v, adapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v, adapterPosition)
            // true consumes the long press, so onClick is not also called for it.
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_episode, parent, false))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The font is created from the assets file on each bind, once for every row shown, not
        // once for the adapter.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")
         Glide.with(context).load(itemList[position].image).diskCacheStrategy(
            DiskCacheStrategy.RESOURCE).into(holder.image_item)
        holder.name.text = itemList[position].name
        holder.name.typeface = typeface

        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                // There is no "m" branch here, unlike LastAnimeAdapter, so an idType of "m" falls
                // through to the toast below.
                when(itemList[position].idType){
                    "t" ->{
                        // Both branches send the same extra and differ only in the activity they
                        // start.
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
                        Toast.makeText(context, "حاول مرة اخرى !", Toast.LENGTH_SHORT).show()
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
