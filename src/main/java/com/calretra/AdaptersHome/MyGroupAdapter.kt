/*
 * Builds a vertical home-screen list in which each row is a horizontal carousel fed by one
 * Firestore QuerySnapshot from dataList. A row's position picks its layout: position 0 is an image
 * carousel, position 1 an episode carousel with snapping, and every later position a titled item
 * carousel. onCreateViewHolder and onBindViewHolder both branch on getItemViewType, so the holder
 * cast during binding matches the holder that was created. Each snapshot is mapped to ItemData
 * objects and handed to a nested adapter. Tapping a row's title bar starts ActivityFragment with
 * an integer extra named fragment.
 */
package com.calretra.AdaptersHome

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Interface.IItemClickListener
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.firestore.QuerySnapshot
import java.util.Locale

/**
 * dataList is read by position: index i supplies row i, so the caller must put the image snapshot
 * first and the episode snapshot second.
 */
class MyGroupAdapter(
    private val context: Context,
    private val dataList: ArrayList<QuerySnapshot>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType; only their distinctness matters, since creation
     * and binding both compare against them.
     */
    private val ITEM = 2
    private val EPISODE = 1
    private var IMAGE = 0
    /**
     * Read once when the adapter is constructed and used to choose reverseLayout for the nested
     * horizontal lists.
     */
    val language = Locale.getDefault().language
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        if(viewType==ITEM) {
            val view = inflater.inflate(R.layout.layout_group, parent, false)
            viewHolder = MyViewHolder(view)
        }else if(viewType==IMAGE){
            val view = inflater.inflate(R.layout.layout_image_group,parent,false)
            viewHolder = MyImageGroupViewHolder(view)
        }else if(viewType==EPISODE){
            val view = inflater.inflate(R.layout.layout_episode_group,parent,false)
            viewHolder = MyEpisodeGroupViewHolder(view)
        }
        // Non-null, because getItemViewType only ever returns one of the three codes tested above.
        return viewHolder!!
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with nine snapshots, position 0 is an image row, position 1 an episode row, and
        // positions 2 to 8 are seven item rows.
        return if(position==0) IMAGE else if(position==1) EPISODE else ITEM
    }

    override fun getItemCount(): Int {
        // One row per snapshot, including empty ones; an empty snapshot still gets a row, and only
        // its title is hidden.
        return dataList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loaded from the app's assets on each bind and applied to the row titles.
        val typeface = Typeface.createFromAsset(context.assets,"fonts/font1.ttf")
        // Any exception while binding, such as a failed cast or a snapshot that cannot map to
        // ItemData, is caught below and only logged, so the row keeps whatever was bound before
        // the failure.
        try {
            val viewType = getItemViewType(position)
            if(viewType==ITEM) {
                val myViewHolder = holder as MyViewHolder
                myViewHolder.itemTitle.typeface = typeface
                // Reset to visible first because holders are recycled: a holder hidden for an
                // empty snapshot at one position may be reused for a non-empty one.
                myViewHolder.itemTitle.visibility = View.VISIBLE
                myViewHolder.relativeItemTitle.visibility = View.VISIBLE
                // Positions 2 to 8 each get a fixed Arabic section title; the title text is set
                // even when the section is hidden.
                when(position){
                    2->{
                        if(dataList[position].isEmpty()) {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "آخر الأنميات المضافة"
                    }
                    3->{
                        if(dataList[position].isEmpty()){
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "آخر الأفلام المضافة"
                    }
                    4->{
                        if(dataList[position].isEmpty())
                        {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "الأنميات الأكثر مشاهدة"
                    }
                    5->{
                        if(dataList[position].isEmpty()) {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "الأفلام الأكثر مشاهدة"
                    }
                    6->{
                        if(dataList[position].isEmpty()) {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "أفضل الأنميات المستمرة"
                    }
                    7->{
                        if(dataList[position].isEmpty()) {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "أفضل الأنميات"
                    }
                    8->{
                        if(dataList[position].isEmpty()) {
                            myViewHolder.itemTitle.visibility = View.GONE
                            myViewHolder.relativeItemTitle.visibility = View.GONE
                        }
                        myViewHolder.itemTitle.text = "أفضل الأفلام"
                    }
                }
                val model = dataList[position]
                // toObjects maps each document to an ItemData; an empty snapshot gives an empty
                // list, so the nested carousel shows nothing.
                val itemModels = model.toObjects(ItemData::class.java)
                val lastAnimeAdapter = LastAnimeAdapter(context,itemModels!!)
                myViewHolder.recycler_view_list.setHasFixedSize(true)
                myViewHolder.recycler_view_list.setItemViewCacheSize(10)
                // For Arabic, items are laid out in normal order; for any other language
                // reverseLayout is true, so the list starts from the opposite end.
                myViewHolder.recycler_view_list.layoutManager = if (language == "ar") LinearLayoutManager(context,
                    RecyclerView.HORIZONTAL,false) else LinearLayoutManager(context, RecyclerView.HORIZONTAL,true)
                myViewHolder.recycler_view_list.adapter = lastAnimeAdapter
                (myViewHolder.recycler_view_list.adapter as LastAnimeAdapter).notifyDataSetChanged()
                // A new listener replaces the previous one on every bind. It reads the title text
                // at click time, so the started screen receives the title this row currently
                // shows.
                myViewHolder.setClick(object : IItemClickListener{
                    override fun onItemClickListener(view: View, pos: Int) {
                        val intent = Intent(context, ActivityFragment::class.java)
                        intent.putExtra("fragment",5)
                        intent.putExtra("title",myViewHolder.itemTitle.text.toString())
                        context.startActivity(intent)
                    }
                })
            }else if(viewType==IMAGE) {
                val myImageGroupViewHolder = holder as MyImageGroupViewHolder
                val model = dataList[position]
                val itemModels = model.toObjects(ItemData::class.java)
                val myImageGroupAdapter = MyImageGroupAdapter(context, itemModels!!)
                myImageGroupViewHolder.recycler_view_image.adapter = myImageGroupAdapter
                myImageGroupViewHolder.recycler_view_image.setHasFixedSize(true)
                // The image carousel keeps only one off-screen item view cached, while the other
                // carousels keep ten.
                myImageGroupViewHolder.recycler_view_image.setItemViewCacheSize(1)
                myImageGroupViewHolder.recycler_view_image.layoutManager =
                    LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                (myImageGroupViewHolder.recycler_view_image.adapter as MyImageGroupAdapter).notifyDataSetChanged()
            }else if(viewType==EPISODE)
            {
                val myEpisodeGroupViewHolder = holder as MyEpisodeGroupViewHolder
                myEpisodeGroupViewHolder.itemTitleEpisode.visibility = View.VISIBLE
                // Only the title is hidden for an empty episode snapshot; the title bar stays
                // visible.
                if(dataList[position].isEmpty())
                {
                    try {
                        myEpisodeGroupViewHolder.itemTitleEpisode.visibility = View.GONE
                    }catch (ex:Exception)
                    {}
                }
                myEpisodeGroupViewHolder.itemTitleEpisode.text = "آخر الحلقات المضافة"
                myEpisodeGroupViewHolder.itemTitleEpisode.typeface = typeface
                val model= dataList[position]
                val itemModels = model.toObjects(ItemData::class.java)
                val lastEpisodeAdapter = LastEpisodeAdapter(context,itemModels!!)
                // attachToRecyclerView throws if the RecyclerView already has an OnFlingListener,
                // so the snap helper is attached only the first time this holder is bound.
                if (myEpisodeGroupViewHolder.recycler_view_episode.onFlingListener == null)
                    LinearSnapHelper().attachToRecyclerView(myEpisodeGroupViewHolder.recycler_view_episode)
                myEpisodeGroupViewHolder.recycler_view_episode.adapter = lastEpisodeAdapter
                myEpisodeGroupViewHolder.recycler_view_episode.setHasFixedSize(true)
                myEpisodeGroupViewHolder.recycler_view_episode.setItemViewCacheSize(10)
                myEpisodeGroupViewHolder.recycler_view_episode.layoutManager = if (language == "ar") LinearLayoutManager(context, RecyclerView.HORIZONTAL,false) else LinearLayoutManager(context, RecyclerView.HORIZONTAL,true)
                (myEpisodeGroupViewHolder.recycler_view_episode.adapter as LastEpisodeAdapter).notifyDataSetChanged()
                // Unlike item rows, this click passes no title, only fragment value 6.
                myEpisodeGroupViewHolder.setClick(object : IItemClickListener{

                    override fun onItemClickListener(view: View, position: Int) {
                        val intent = Intent(context, ActivityFragment::class.java)
                        intent.putExtra("fragment",6)
                        context.startActivity(intent)
                    }

                })
            }
        }catch (ex: Exception){
            // Errors are logged under this tag and the bind returns normally.
            Log.d("MyGroupAdapterError", "error : ${ex.message}")
        }

    }
    /**
     * Holder for the titled item rows. Clicks come only from the title bar relativeItemTitle.
     * setClick must run before the first tap, because iItemClickListener is lateinit;
     * onBindViewHolder sets it on every bind.
     */
    inner class MyViewHolder(view:View) : RecyclerView.ViewHolder(view),View.OnClickListener {
        var itemTitle = view.findViewById<View>(R.id.itemTitle) as TextView
        var recycler_view_list = view.findViewById<View>(R.id.recycler_view_list) as RecyclerView
        var relativeItemTitle = view.findViewById<View>(R.id.relative_itemTitle) as RelativeLayout
        init {
            relativeItemTitle.setOnClickListener(this)
        }

        lateinit var iItemClickListener: IItemClickListener
        fun setClick(iItemClickListener: IItemClickListener)
        {
            this.iItemClickListener = iItemClickListener
        }
        override fun onClick(v: View) {
            // adapterPosition gives the row's current position in the adapter at click time.
            iItemClickListener.onItemClickListener(v,adapterPosition)
        }
    }
    /**
     * Holder for the position-0 image row; it has no title and handles no clicks itself.
     */
    inner class MyImageGroupViewHolder(view:View) : RecyclerView.ViewHolder(view){
        var recycler_view_image = view.findViewById<View>(R.id.recycler_view_image) as RecyclerView
    }
    /**
     * Holder for the position-1 episode row, wired like MyViewHolder: its title bar forwards
     * clicks to the listener set by setClick, which must be assigned before the first tap.
     */
    inner class MyEpisodeGroupViewHolder(view:View) : RecyclerView.ViewHolder(view),View.OnClickListener{
        var itemTitleEpisode = view.findViewById<View>(R.id.itemTitle_episode) as TextView
        var recycler_view_episode = view.findViewById<View>(R.id.recycler_view_episode) as RecyclerView
        var relativeItemTitleEpisode = view.findViewById<View>(R.id.relative_itemTitle_episode) as RelativeLayout
        init {
            relativeItemTitleEpisode.setOnClickListener(this)
        }

        lateinit var iItemClickListener: IItemClickListener
        fun setClick(iItemClickListener: IItemClickListener)
        {
            this.iItemClickListener = iItemClickListener
        }

        override fun onClick(v: View) {
            iItemClickListener.onItemClickListener(v,adapterPosition)
        }
    }


}
