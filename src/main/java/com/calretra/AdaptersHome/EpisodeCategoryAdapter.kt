/*
 * Lists episode cards in a RecyclerView with a loading row for each null entry. onBindViewHolder
 * loads the name and image through ItemViewHolder.setData, a tap opens a TV details screen picked
 * by v2 alone, and a long press toasts the name. addNullData, removeNull and addData append or
 * remove entries at the end of listItems, so removeNull has to drop the placeholder before addData
 * appends the next items.
 */
package com.calretra.AdaptersHome

import android.content.Context
import android.content.Intent
import android.util.Log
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

class EpisodeCategoryAdapter(val context: Context, var listItems:MutableList<Any?>):RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    val ITEM:Int = 0
    val LOADING:Int=1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        if (viewType==ITEM){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_tow,parent,false)
            holder = ItemViewHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout,parent,false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    // a null entry stands for the loading row
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
         return listItems.size
    }

    /**
     * Null entries, the loading rows, are skipped; every non-null entry must be ItemData, or the
     * cast throws.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

       if (listItems[position] != null) {
          var itemHolder:ItemViewHolder = holder as ItemViewHolder
          val result = listItems[position] as ItemData
          itemHolder.setData(result)

          // There is no movie branch: every item opens DetailsNewTV when v2 is true, otherwise
          // DetailsTVShowActivity, with the id sent as a String under "id". Rebinding replaces the
          // listener so a recycled holder uses its current item.
          itemHolder.setclick(object : IItemClickListener {
              override fun onItemClickListener(view: View, i: Int) {
                  if (result.v2){
                      val intent = Intent(context, DetailsNewTV::class.java)
                      intent.putExtra("id",result.id.toString())
                      context.startActivity(intent)
                  }else{
                      val intent = Intent(context, DetailsTVShowActivity::class.java)
                      intent.putExtra("id",result.id.toString())
                      context.startActivity(intent)
                  }

              }
          })





          itemHolder.setLongclick(object : IItemLongClickListener {
              override fun onItemLongClickListener(view: View,i:Int) {
                  Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()
              }
          })
       }



    }



    /**
     * Click callbacks go to the listeners the last bind stored; before setclick or setLongclick
     * has run, a click would hit an uninitialized lateinit field and throw.
     */
    inner class ItemViewHolder(view:View):RecyclerView.ViewHolder(view),View.OnClickListener,View.OnLongClickListener{

        val image:ImageView = view.findViewById(R.id.itemImage_episode_tow)
        val title:TextView = view.findViewById(R.id.text_episode_tow)
        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {
            view.setOnLongClickListener(this)
            view.setOnClickListener(this)
        }

        /**
         * Sets the title itself, unlike the card adapter. RESOURCE caching stores the decoded
         * image on disk, not the original download.
         */
        fun setData(result:ItemData){
            title.text = result.name
            Glide
                .with(context)
                .load(result.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(image)


        }
       fun setclick(iItemClickListener: IItemClickListener){
            this.iItemClickListener  = iItemClickListener
        }
        fun setLongclick(iItemLongClickListener: IItemLongClickListener){
            this.iItemLongClickListener  = iItemLongClickListener
        }


        override fun onClick(view: View?) {

            iItemClickListener.onItemClickListener(view!!,adapterPosition)
        }

        /**
         * Returning true marks the long press as consumed.
         */
        override fun onLongClick(v: View?): Boolean {

            iItemLongClickListener.onItemLongClickListener(v!!,adapterPosition)
            return true
        }
    }

    class LoadingViewHolder(viw : View):RecyclerView.ViewHolder(viw)




    /**
     * Appends null so the last row renders as loading; with 4 entries, index 4 is reported
     * inserted.
     */
    fun addNullData(){
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size-1)
        }catch (e:Exception){

        }

    }

    /**
     * Drops the last entry even if it is not the placeholder. With 5 entries, index 4 is removed
     * and notifyItemRemoved gets 4, the new size. An empty list only logs the error.
     */
    fun removeNull(){
        try {
            listItems.removeAt(listItems.size-1)
            notifyItemRemoved(listItems.size)
        }catch (e:Exception){
            Log.d("TVShowAdapter","error remove null : $e")
        }
    }

    /**
     * Any null inside items would also show as a loading row.
     */
    fun addData(items: List<Any?>){
        try {
            listItems.addAll(items)
            notifyDataSetChanged()
        }catch (e:Exception){

        }


    }





}
