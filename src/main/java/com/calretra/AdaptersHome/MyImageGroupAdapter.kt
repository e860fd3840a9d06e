/*
 * Shows a list of ItemData as image cards, each with a Glide-loaded picture, a caption, a watch
 * button and a favorites button. Tapping the card or the watch button opens a details screen
 * chosen by idType: "m" opens DetailsMovieActivity, "t" opens DetailsNewTV or
 * DetailsTVShowActivity depending on v2, and any other value shows a toast. The favorites button
 * writes or deletes a Firestore document at MyList/MyList/<user uid>/<key>, and the adapter-wide
 * favorites set records which keys Firestore has confirmed. Each holder stores the key it is bound
 * to, so the asynchronous callbacks change the icon only while that holder still shows the same
 * item.
 */
package com.calretra.AdaptersHome

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.calretra.Interface.IItemClickListener
import com.calretra.Interface.IItemLongClickListener
import com.calretra.LoginActivity
import com.calretra.Models.ItemData
import com.calretra.Models.MyList
import com.calretra.R
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.util.Calendar

/**
 * The context inflates rows, loads fonts, drives Glide and starts activities. itemList is only
 * read, by position.
 */
class MyImageGroupAdapter(
    private val context: Context,
    private val itemList: List<ItemData>
) : RecyclerView.Adapter<MyImageGroupAdapter.MyImageViewHolder>() {


    /**
     * Sends taps and long presses on the whole row to the listeners given through setClick and
     * setLongClick. onBindViewHolder sets both on every bind before either can fire, because
     * reading a lateinit field before it is set throws.
     */
    inner class MyImageViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,View.OnLongClickListener{

        var image_home = view.findViewById<ImageView>(R.id.image_home)!!
        var btnWatch=view.findViewById<Button>(R.id.btn_watch)!!
        var btnAdd=view.findViewById<MaterialButton>(R.id.btn_add_myList)!!
        var textImage = view.findViewById<TextView>(R.id.text_image_home)!!
        /**
         * Key of the item now bound, made from idType followed by id. Firestore callbacks compare
         * their own key with this value before touching the icon, because a recycled holder may
         * show a different item by the time they run.
         */
        var idMyList = ""

        lateinit var iItemClickListener: IItemClickListener
        lateinit var iItemLongClickListener: IItemLongClickListener

        init {

            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        fun setClick(iItemClickListener: IItemClickListener) {
            this.iItemClickListener=iItemClickListener
        }

        override fun onClick(v: View) {
            // adapterPosition is read when the tap happens, so the listener indexes itemList by
            // the row's current position.
            iItemClickListener.onItemClickListener(v,adapterPosition)
        }

        fun setLongClick(iItemLongClickListener: IItemLongClickListener) {
            this.iItemLongClickListener=iItemLongClickListener
        }

        override fun onLongClick(v: View): Boolean {
            iItemLongClickListener.onItemLongClickListener(v,adapterPosition)
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true
        }

    }

    private val auth : FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Keys whose documents Firestore reported as present. checkMyList and successful adds put keys
     * in, while deletes and missing documents take them out. It is shared by all holders and
     * decides whether the favorites button adds or removes.
     */
    private val favorites = HashSet<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyImageViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_image ,parent ,false)
        return MyImageViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MyImageViewHolder, position: Int) {
        // Both typefaces are loaded from assets again on every bind.
        val font2=Typeface.createFromAsset(context.assets,"fonts/font3.ttf")
        val font=Typeface.createFromAsset(context.assets,"fonts/font4.ttf")
        holder.btnWatch.typeface=font2
        holder.btnAdd.typeface=font2
        holder.textImage.typeface=font
        holder.textImage.text=itemList[position].type
        Glide.with(context)
            .load(itemList[position].image)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(holder.image_home)

        // For example, idType "t" and id 7 give "t7". This string is also the Firestore document
        // id.
        val idMyList="${itemList[position].idType}${itemList[position].id}"
        holder.idMyList = idMyList


        // Only signed-in users have a per-uid collection to query. The icon is updated later, when
        // the read returns.
        if(auth.currentUser!=null){
            checkMyList(idMyList,holder)
        }

        // This listener gets its position from the holder at tap time. It does not use the
        // position captured at bind.
        holder.setClick(object : IItemClickListener{
            override fun onItemClickListener(view: View, position: Int) {
                when (itemList[position].idType) {

                    "m" -> {

                        val intent = Intent(
                            context,
                            DetailsMovieActivity::class.java
                        )
                        intent.putExtra("id", itemList[position].id.toString())
                        context.startActivity(intent)

                    }
                    "t" -> {
                        if(itemList[position].v2){
                            val intent = Intent(
                                context,
                                DetailsNewTV::class.java
                            )
                            intent.putExtra("id", itemList[position].id.toString())
                            context.startActivity(intent)
                        }else {
                            val intent = Intent(
                                context,
                                DetailsTVShowActivity::class.java
                            )
                            intent.putExtra("id", itemList[position].id.toString())
                            context.startActivity(intent)
                        }
                    }else ->{
                        Toast.makeText(context, "حاول مرة اخرى !", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        })
        // The long press is consumed but triggers nothing.
        holder.setLongClick(object : IItemLongClickListener{
            override fun onItemLongClickListener(view: View, position: Int) {

            }

        })
        holder.btnAdd.setOnClickListener {

            // A key in favorites leads to a delete, and any other key leads to an add. A press
            // that comes before checkMyList finishes is therefore treated as an add.
            if(auth.currentUser!=null) {
                if (idMyList in favorites) {
                    deleteFromMyList(holder,idMyList)
                } else {
                    addToMyList(holder,itemList[position],itemList[position].idType,idMyList)
                }
            }else{
                val intent= Intent(context, LoginActivity::class.java)
                context.startActivity(intent)
            }

        }

        // Uses the same routing as a card tap. Here itemList is indexed by the position captured
        // when the row was bound.
        holder.btnWatch.setOnClickListener {
            when (itemList[position].idType) {

                "m" -> {

                    val intent = Intent(
                        context,
                        DetailsMovieActivity::class.java
                    )
                    intent.putExtra("id", itemList[position].id.toString())
                    context.startActivity(intent)

                }
                "t" -> {
                    if(itemList[position].v2){
                        val intent = Intent(
                            context,
                            DetailsNewTV::class.java
                        )
                        intent.putExtra("id", itemList[position].id.toString())
                        context.startActivity(intent)
                    }else {
                        val intent = Intent(
                            context,
                            DetailsTVShowActivity::class.java
                        )
                        intent.putExtra("id", itemList[position].id.toString())
                        context.startActivity(intent)
                    }
                }else ->{
                        Toast.makeText(context, "حاول مرة اخرى !", Toast.LENGTH_SHORT).show();
                    }
            }
        }
    }
    /**
     * Builds a MyList record stamped with the current time and shows the filled icon at once. It
     * then writes the record with set(), which replaces any document that has the same key. On
     * success the key joins favorites, and on failure the outline icon returns and an error toast
     * is shown.
     */
    private fun addToMyList(holder: MyImageViewHolder, item: ItemData, idType: String, idMyList: String) {

        val calendar = Calendar.getInstance()
        val date = calendar.time

        val list = MyList(item.id, idMyList,item.image,
            item.name, idType ,date, item.v2, item.animeType, item.type)

        holder.btnAdd.setIconResource(R.drawable.ic_favorite_white)

        Toast.makeText(context, "تمت الإضافة الى المفضلة ", Toast.LENGTH_SHORT).show()
        // One subcollection per user uid sits under a fixed document, and each favorite is a
        // document named by its key.
        val doc = db.collection("MyList").document("MyList")
        // Needs a signed-in user because of the !!. Callers check auth.currentUser before calling.
        doc.collection(auth.currentUser!!.uid).document(idMyList)
            .set(list).addOnCompleteListener {

                if (it.isSuccessful) {

                    favorites.add(idMyList)
                    // The icon changes only if the holder still shows this key.
                    if (holder.idMyList == idMyList) holder.btnAdd.setIconResource(R.drawable.ic_favorite_white)

                } else {

                    if (holder.idMyList == idMyList) holder.btnAdd.setIconResource(R.drawable.ic_favorite)
                    Toast.makeText(context, "لم تتم الإضافة ! حاول مرة اخرى", Toast.LENGTH_SHORT)
                        .show()
                }

            }

    }

    /**
     * Mirrors addToMyList. It shows the outline icon at once and deletes the document. On success
     * it drops the key from favorites, and on failure it shows an error toast and restores the
     * filled icon.
     */
    private fun deleteFromMyList(holder: MyImageViewHolder,idMyList:String) {


        holder.btnAdd.setIconResource(R.drawable.ic_favorite)

        Toast.makeText(context, "تمت الإزالة من المفضلة ", Toast.LENGTH_SHORT).show()
        val doc = db.collection("MyList").document("MyList")
        doc.collection(auth.currentUser!!.uid).document(idMyList)
            .delete().addOnCompleteListener{

                if (it.isSuccessful) {

                    try {

                        favorites.remove(idMyList)
                        if (holder.idMyList == idMyList) holder.btnAdd.setIconResource(R.drawable.ic_favorite)

                    }catch (e: Exception){

                    }

                } else {

                    // Runs when the delete fails. It informs the user and puts back the filled
                    // icon if the holder still shows this key.
                    Toast.makeText(context, "لم تتم الإزالة من المفضلة ", Toast.LENGTH_SHORT)
                        .show()
                    if (holder.idMyList == idMyList) holder.btnAdd.setIconResource(R.drawable.ic_favorite_white)

                }
            }

    }

    /**
     * Reads the document once, and its existence decides both membership in favorites and the
     * icon. Only a success listener is attached, so a failed read leaves the set and the icon
     * unchanged.
     */
    private fun checkMyList(idMy: String, holder: MyImageViewHolder) {

        val doc =  db.collection("MyList").document("MyList")

        // Same path as in addToMyList and deleteFromMyList, so this read finds exactly the
        // documents those methods write.
        doc.collection(auth.currentUser!!.uid).document(idMy)
            .get().addOnSuccessListener {

                if(it.exists()){


                    favorites.add(idMy)
                    // Same recycling guard as in the write callbacks.
                    if (holder.idMyList == idMy) holder.btnAdd.setIconResource(R.drawable.ic_favorite_white)


                }else{

                    favorites.remove(idMy)
                    // A missing document also removes a stale key, so the next press adds the item
                    // again.
                    if (holder.idMyList == idMy) holder.btnAdd.setIconResource(R.drawable.ic_favorite)
                }
            }
    }


}
