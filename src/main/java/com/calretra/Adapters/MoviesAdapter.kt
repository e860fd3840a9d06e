/*
 * Shows movie cards in a RecyclerView, where ItemData entries become cards and null entries become
 * a loading footer row chosen in getItemViewType. onBindViewHolder loads the poster through
 * setData, hides the type badge, and sets a tap listener that opens DetailsMovieActivity with the
 * movie id and a long-press listener that toasts the name. addNullData, removeNull and addData
 * page new items in, and removeNull expects the footer to be the last entry because it drops
 * whatever is last.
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
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.ui.details.DetailsMovieActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * listItems is mutated in place by the paging methods, so it must be a list the caller also
 * expects to change.
 */
class MoviesAdapter(val context: Context, var listItems:MutableList<Any?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      /**
       * View type codes; onCreateViewHolder only checks ITEM, so any other value inflates the
       * loading layout.
       */
      val ITEM = 0
      val LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder:RecyclerView.ViewHolder
        if (viewType==ITEM) {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.layuout_item_card, parent, false)
           viewHolder = ItemViewHolder(view)

        } else {
            val inflater = LayoutInflater.from(parent?.context)
            val view = inflater.inflate(R.layout.loading_layout, parent, false)
           viewHolder = LoadingViewHolder(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // a null entry stands for the loading footer
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
         return listItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        // Null entries are the loading footer and are left unbound.
        if (listItems[position] != null)  {
            val viewHolder = holder as ItemViewHolder
            val result = listItems[position] as ItemData
            viewHolder.setData(result)
            // Every movie card hides the type badge.
            viewHolder.cardType.visibility = View.GONE
            viewHolder.name.text = result.name
            // Both listeners are rebuilt on each bind so they capture this row's result rather
            // than a recycled row's.
            viewHolder.setclick(object : IItemClickListener {
                override fun onItemClickListener(view: View, position: Int) {
                    val intent = Intent(context, DetailsMovieActivity::class.java)
                    intent.putExtra("id", result.id.toString())
                   context.startActivity(intent)
                }

            })

            viewHolder.setLongclick(object : IItemLongClickListener {
                override fun onItemLongClickListener(view: View, position: Int) {

                    Toast.makeText(context, result.name, Toast.LENGTH_SHORT).show()

                }
            })
        }
    }

   /**
    * Forwards taps and long presses on the whole card to the two listeners; both are lateinit, and
    * onBindViewHolder sets them for every item row before it can be touched.
    */
   inner class ItemViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener,
       View.OnLongClickListener {

       lateinit var iItemClickListener: IItemClickListener
       lateinit var iItemLongClickListener: IItemLongClickListener
      val imageMovie :ImageView = view.findViewById(R.id.imageMovie)
       val name : TextView = view.findViewById(R.id.tv_name_card)
       val type : TextView = view.findViewById(R.id.tv_type)
       val cardType : CardView = view.findViewById(R.id.card_type)
       /**
        * Glide with DiskCacheStrategy.RESOURCE caches the decoded, transformed image rather than
        * the original download.
        */
       fun setData(result : ItemData)
       {
           Glide.with(context).load(result.image).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imageMovie)
       }

         fun setclick(iItemClickListener: IItemClickListener)
         {
            this.iItemClickListener = iItemClickListener
          }

          fun setLongclick(iItemLongClickListener: IItemLongClickListener) {
              this.iItemLongClickListener = iItemLongClickListener
          }


       init {

           view.setOnLongClickListener(this)
           view.setOnClickListener(this)


       }

       override fun onClick(view: View?) {
           iItemClickListener.onItemClickListener(view!!, adapterPosition)
       }

       override fun onLongClick(v: View?): Boolean {
           iItemLongClickListener.onItemLongClickListener(v!!, adapterPosition)
           // Returning true consumes the long press, so the tap listener does not also fire.
           return true
       }

   }
 /**
  * Holds no views; it only displays loading_layout for a null entry.
  */
 inner class LoadingViewHolder(viw: View):RecyclerView.ViewHolder(viw)
 {
     //load bar
 }

   fun addNullData() {
       try {
        listItems.add(null)
        // The footer's index is size - 1 after the append.
        notifyItemInserted(listItems.size - 1)
       }catch (e:Exception){}
    }

   fun removeNull() {
       try {
           listItems.removeAt(listItems.size - 1)
           // After removal the size equals the removed index: 8 entries, remove index 7, size 7,
           // notifyItemRemoved(7).
           notifyItemRemoved(listItems.size)
       }catch (e:Exception)
       {
           Log.d("TVShowAdapter","error remove null : $e")
       }
    }

     fun addData(items: List<Any?>) {
       try {
           listItems.addAll(items)
           // Rebinds every row rather than notifying only the appended range.
           notifyDataSetChanged()
       }
       catch (e:Exception){}
    }

}
