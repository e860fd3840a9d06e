/*
 * Shows one movie's details and lets a signed-in user favorite it, tag its watch status, share it,
 * report a problem, or open it for watching or downloading. onCreate reads the "id" extra, derives
 * idMyList, wires every listener and starts loadDataDetails. When that document loads, setData
 * fills the views and loadDataSimilar lists related titles. itemsDetails[0] is the loaded movie,
 * and the watch, download, share, favorite and watch-status actions read it. isFavorite and the
 * three watch flags mirror the user's MyList and MyListV2 documents, and onStart refreshes exists
 * and the downloaded label each time the screen becomes visible.
 */
package com.calretra.ui.details

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Adapters.SimilarAdapter
import com.calretra.LoginActivity
import com.calretra.Models.ItemData
import com.calretra.Models.ItemDetails
import com.calretra.Models.MyList
import com.calretra.Models.Report
import com.calretra.Models.Watched
import com.calretra.Models.WatchedEpisode
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.SpacesItemDecoration
import com.calretra.services.CheckCache
import com.calretra.ui.fetchUrl.FetchUrl
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.util.Calendar
import java.util.Date


/**
 * Activity for a single movie. Its fields hold the loaded item, the user's saved state for it, and
 * the list shown in the similar-titles grid.
 */
class   DetailsMovieActivity : AppCompatActivity(){

    private lateinit var movies: String
    private lateinit var tv: String
    /**
     * Stays null when the intent has no extras. In that case no details are loaded and idMyList is
     * never assigned.
     */
    private var id: String?=null
    private lateinit var textName: TextView
    private lateinit var textType: TextView
    private lateinit var textYear: TextView
    private lateinit var textLength: TextView
    private lateinit var textRate: TextView
    private lateinit var textCountry: TextView
    private lateinit var textQuality: TextView
    private lateinit var textStory: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SimilarAdapter
    /**
     * Key of this movie's per-user documents and of its WatchedEpisode record, built as "m" plus
     * id. For example, id "42" gives "m42".
     */
    private lateinit var idMyList: String
    /**
     * True when the favorites document exists. It is set by checkMyList and by the write
     * callbacks, and the add button uses it to choose between adding and deleting.
     */
    private var isFavorite: Boolean =false
    /**
     * This flag and the next two are the watch-status flags. They are loaded by checkMyWatched,
     * flipped by the chips, and always written together by saveWatchedMyList.
     */
    private var watchingNow: Boolean =false
    private var WLWI: Boolean=false
    private var watchedDone: Boolean=false
    /**
     * Taken from the loaded item and kept here so the sort dialog can query the same group again.
     */
    private var partsName: String = ""
    /**
     * Starts empty. The successful details load appends the movie, and every reader uses index 0
     * or checks for emptiness first.
     */
    private lateinit var itemsDetails: ArrayList<ItemDetails>
    /**
     * The same list object is handed to SimilarAdapter, so appending here and calling
     * notifyDataSetChanged is how the grid updates.
     */
    private lateinit var items: MutableList<ItemData>
    private lateinit var auth: FirebaseAuth
    val TAQ: String="AnimationDetails"
    private var bottomSheetDialog: BottomSheetDialog? =null
    /**
     * Result of model.checkWatched. It stays null until onStart succeeds, and null makes the watch
     * and download paths pass exists=true to FetchUrl.
     */
    private var exists: Boolean?=null
    private var isCheckExists=false
    private var mToolbarView: Toolbar? = null
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private lateinit var face: Typeface
    /**
     * Holds "des" or "asc" and picks the YOP sort direction in loadDataSimilar. Any other value
     * falls back to descending.
     */
    private var selectedCategory: String="des"
    private lateinit var model: ViewModelDetailsMovie

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_movie)
        model =
            ViewModelProvider(this).get(ViewModelDetailsMovie::class.java)

        // On API 23 and later, getColor takes a theme argument. Older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
        } else {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        }

        textName=findViewById(R.id.text_name_m)
        textType=findViewById(R.id.text_type_m)
        textYear=findViewById(R.id.text_year_m)
        textLength=findViewById(R.id.text_length_m)
        textRate=findViewById(R.id.text_rate_m)
        textStory=findViewById(R.id.text_story_m)
        textCountry=findViewById(R.id.text_country_m)
        textQuality=findViewById(R.id.text_quality_m)
        // font2 styles the story and studio text. font1, kept in face, styles the section titles
        // and the dialogs.
        val typeface: Typeface =
            Typeface.createFromAsset(
                assets,
                "fonts/font2.ttf"
            )
        face =
            Typeface.createFromAsset(
                assets,
                "fonts/font1.ttf"
            )
        textStory.typeface = typeface
        val textStudio: TextView =findViewById(R.id.text_studio_movie)
        textStudio.typeface = typeface
        val textSimilar: TextView =findViewById(R.id.title_similar)
        textSimilar.typeface=face
        val txtMyList: TextView =findViewById(R.id.text_myList_m)
        txtMyList.typeface=face
        recyclerView =findViewById(R.id.recycler_view_similar)
        items=ArrayList()
        itemsDetails=ArrayList()
        auth= FirebaseAuth.getInstance()
        bottomSheetDialog= BottomSheetDialog(this)
        movies = Common.MOVIES
        tv = Common.TV_SHOW


        // Without extras, only a toast is shown. id stays null, so the id?.let below skips
        // loading, and idMyList remains uninitialized.
        if(intent.extras!=null){
            id=intent.getStringExtra("id")
            idMyList="m"+id
        }else{

            Toast.makeText(this, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()
        }

        mToolbarView = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbarView)

        if (supportActionBar != null) {
            mToolbarView?.setTitle("")
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // The adapter wraps the still-empty items list. It is attached to the RecyclerView only
        // after the similar query returns.
        adapter= SimilarAdapter(this, items)
        val gridLayoutManager: GridLayoutManager
        // set number of columns
        // 3 columns in portrait, 5 columns in landscape
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            gridLayoutManager= GridLayoutManager(this, 3)
        }else{
            gridLayoutManager= GridLayoutManager(this, 5)
        }

        recyclerView.layoutManager=gridLayoutManager
        // Nested scrolling is disabled, so the grid does not take part in nested scrolling with an
        // enclosing scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.addItemDecoration(SpacesItemDecoration(12))
        recyclerView.setHasFixedSize(true)

        val fabShare: FloatingActionButton =findViewById(R.id.fab_share)
        fabShare.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                createDynamicLink()

            }

        })

        val fabAdd: FloatingActionButton =findViewById(R.id.fab_add)
        fabAdd.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // Signed-in users toggle the favorite based on isFavorite. Everyone else gets the
                // login dialog.
                if(auth.currentUser!=null){
                    if(isFavorite){
                        //delete from myList
                        deleteFromMyList(view!!)

                    }else{
                        //add to myList
                        addToMyList(view!!)

                    }
                }else{

                    showDialogLogin(face!!)
                }

            }

        })

        val cardWatch: CardView =findViewById(R.id.cardWatch)
        cardWatch.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                // Does nothing until details have loaded. Nothing happens either when the item has
                // no urls.
                if(itemsDetails.isEmpty()) return
                val urls=itemsDetails[0].urls
                val quality=itemsDetails[0].quality_url
                val name=itemsDetails[0].name

                if(urls!=null){

                    val intent2 =Intent(this@DetailsMovieActivity,FetchUrl::class.java)
                    intent2.putExtra("name",name)
                    intent2.putExtra("episode","")
                    intent2.putExtra("urls",urls)
                    intent2.putExtra("quality",quality)
                    intent2.putExtra("type","m")
                    intent2.putExtra("id",id)
                    // A movie has no episodes, so the episode index is sent as 0.
                    intent2.putExtra("idEpisode",0)
                    intent2.putExtra("image",itemsDetails[0].image)
                    intent2.putExtra("v2",true)

                    // If checkWatched reported false, a WatchedEpisode for idMyList is inserted
                    // before launching, and exists=false is forwarded. If exists is still null,
                    // true is sent. For example, exists=false inserts "m42" and puts
                    // "exists"=false.
                    if(exists!=null){
                        if(!exists!!){
                            val watchedEpisode= WatchedEpisode(idMyList)
                            model.watchesInsert(watchedEpisode)
                        }
                        intent2.putExtra("exists",exists!!)
                    }else{
                        intent2.putExtra("exists",true)
                    }
                    startActivity(intent2)
                }
            }
        })


        val fabDownload: FloatingActionButton =findViewById(R.id.fab_download_m)
        fabDownload.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                            // Same launch as the watch card, except that no idEpisode extra is
                            // sent and isCheckExists is set. The try catches the index error when
                            // itemsDetails is empty.
                            try {
                val urls=itemsDetails[0].urls
                val name=itemsDetails[0].name
                val quality=itemsDetails[0].quality_url

                if(urls!=null){

                    val intent2 =Intent(this@DetailsMovieActivity,FetchUrl::class.java)
                    intent2.putExtra("name",name)
                    intent2.putExtra("episode","")
                    intent2.putExtra("urls",urls)
                    intent2.putExtra("quality",quality)
                    intent2.putExtra("type","m")
                    intent2.putExtra("id",id)
                    intent2.putExtra("image",itemsDetails[0].image)
                    intent2.putExtra("v2",true)

                    if(exists!=null){
                        if(!exists!!){
                            val watchedEpisode= WatchedEpisode(idMyList)
                            model.watchesInsert(watchedEpisode)
                            isCheckExists=true
                        }
                        intent2.putExtra("exists",exists!!)
                    }else{
                        intent2.putExtra("exists",true)
                    }
                    startActivity(intent2)
                }
                            } catch (e: Exception) {

                            }
            }
        })

        val chipDoneWatched: Chip =findViewById(R.id.chipDoneWatched)
        chipDoneWatched.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Each chip's isCheckable doubles as its on/off state. A tap flips it, recolors
                // the chip (accent when on, window background when off), sets the matching flag,
                // and saves all three flags together.
                if(auth.currentUser==null&& auth!!.currentUser ==null){
                    showDialogLogin(face!!)
                }else{

                    if (findViewById<Chip>(R.id.chipDoneWatched).isCheckable) {
                        findViewById<Chip>(R.id.chipDoneWatched).isCheckable = false
                        findViewById<Chip>(R.id.chipDoneWatched).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,
                                R.color.backgroundWindow
                            )
                        )
                        watchedDone=false
                        saveWatchedMyList()
                    } else {
                        findViewById<Chip>(R.id.chipDoneWatched).isCheckable = true
                        findViewById<Chip>(R.id.chipDoneWatched).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,R.color.colorAccent))
                        watchedDone=true
                        saveWatchedMyList()
                    }


                }
            }
        })


        val chipLikeToWatchIt: Chip =findViewById(R.id.chipLikeToWatchIt)
        chipLikeToWatchIt.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(auth.currentUser==null&& auth!!.currentUser ==null){
                    showDialogLogin(face!!)
                }else{

                    // Same toggle pattern as the done-watched chip, driving WLWI.
                    if (findViewById<Chip>(R.id.chipLikeToWatchIt).isCheckable) {
                        findViewById<Chip>(R.id.chipLikeToWatchIt).isCheckable = false
                        findViewById<Chip>(R.id.chipLikeToWatchIt).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,
                                R.color.backgroundWindow
                            )
                        )
                        WLWI=false
                        saveWatchedMyList()
                    } else {
                        findViewById<Chip>(R.id.chipLikeToWatchIt).isCheckable = true
                        findViewById<Chip>(R.id.chipLikeToWatchIt).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,R.color.colorAccent))
                        WLWI=true
                        saveWatchedMyList()
                    }


                }
            }
        })

        val chipWatchingNow: Chip =findViewById(R.id.chipWatchingNow)
        chipWatchingNow.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(auth.currentUser==null&& auth!!.currentUser ==null){
                    showDialogLogin(face!!)
                }else{

                    // Same toggle pattern, driving watchingNow.
                    if (findViewById<Chip>(R.id.chipWatchingNow).isCheckable) {
                        findViewById<Chip>(R.id.chipWatchingNow).isCheckable = false
                        findViewById<Chip>(R.id.chipWatchingNow).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,
                                R.color.backgroundWindow
                            )
                        )
                        watchingNow=false
                        saveWatchedMyList()
                    } else {
                        findViewById<Chip>(R.id.chipWatchingNow).isCheckable = true
                        findViewById<Chip>(R.id.chipWatchingNow).chipBackgroundColor = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                this@DetailsMovieActivity,R.color.colorAccent))
                        watchingNow=true
                        saveWatchedMyList()
                    }


                }
            }
        })

            // Details, and with them the similar list, favorites and watch status, load only when
            // an id came with the intent.
            id?.let {
            loadDataDetails(it)

                }

            // Tapping the similar-titles heading opens the sort dialog, which reloads the grid in
            // the chosen order.
            val title_similar: TextView = findViewById(R.id.title_similar)
            title_similar.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View?) {
                    showDialogOrderBy()
                }

            })

        }


    /**
     * Runs each time the activity becomes visible, so returning from FetchUrl refreshes exists and
     * the downloaded label.
     */
    override fun onStart() {
        super.onStart()
        try {
            // The exception is swallowed, which leaves exists at its previous value. That covers
            // the case where idMyList was never assigned.
            exists=model.checkWatched(idMyList)
        } catch (e: Exception) {

        }

            id?.let { checkDownload(it) }

    }

       /**
        * Only the most-recent and oldest options stay visible. Picking one sets selectedCategory
        * and clears items before reloading, because loadDataSimilar appends to items instead of
        * replacing them.
        */
       private fun showDialogOrderBy() {
        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.layout_order_by, null)
        if (dialog.window != null) {
            val attributeWindow = dialog.window!!.attributes
            attributeWindow?.windowAnimations = R.style.CustomDialogAnimation
        }
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        //hide
        view.findViewById<TextView>(R.id.tv_name_order).visibility=View.GONE
        view.findViewById<TextView>(R.id.tv_top_rating).visibility=View.GONE
        view.findViewById<TextView>(R.id.tv_most_watched).visibility=View.GONE

        view.findViewById<TextView>(R.id.tv_most_recent).typeface = face
        view.findViewById<TextView>(R.id.tv_oldest).typeface = face

        view.findViewById<FloatingActionButton>(R.id.fab_close_orderBy).setOnClickListener(DismissDialogClickListener(dialog))

        dialog.show()

        view.findViewById<TextView>(R.id.tv_most_recent).setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {
                dialog.dismiss()
                selectedCategory ="des"
                items.clear()
                loadDataSimilar(partsName)

            }

        })

        view.findViewById<TextView>(R.id.tv_oldest).setOnClickListener(object : View.OnClickListener{

            override fun onClick(view: View?) {

                dialog.dismiss()
                selectedCategory="asc"
                items.clear()
                loadDataSimilar(partsName)

            }

        })


    }

    /**
     * Reads the user's favorites entry for this movie and sets isFavorite and the add-button icon
     * from whether it exists. It needs a signed-in user and is called only after that check.
     */
    private fun checkMyList(){

                                            db.collection("MyList").document("MyList").collection(auth!!.currentUser!!.uid).document(idMyList)
                                                .get()
                                                .addOnSuccessListener {
                                                    if(it.exists()){
                                                        isFavorite=true
                                                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite_white, null))

                                                    }else{
                                                        isFavorite=false
                                                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
                                                    }
                                                }


    }

    /**
     * Scans the player's download index for a request whose id equals this movie id. Completed
     * shows the downloaded label, downloading only logs, and any other state hides the label. An
     * exception on one row is swallowed so the scan continues, and the cursor is closed after the
     * loop.
     */
    private fun checkDownload(idEpisode: String) {
        val downloadManager: DownloadManager? = CheckCache.getDownloadManager(this)
        if (downloadManager != null) {
            val downloads: DownloadCursor = downloadManager.downloadIndex.getDownloads()
            if (downloads.moveToFirst()) {
                do {
                    try {
                        val downloadId=downloads.download.request.id

                        if(idEpisode==downloadId){


                            when (downloads.download.state) {
                                Download.STATE_COMPLETED -> {
                                    Log.d("check","id : = Completed")
                                    findViewById<TextView>(R.id.text_downloaded_m).visibility= View.VISIBLE
                                }
                                Download.STATE_DOWNLOADING -> {
                                    Log.d("check","id : = Downloading")
                                }
                                else -> {
                                    findViewById<TextView>(R.id.text_downloaded_m).visibility= View.GONE
                                }
                            }
                        }
                    } catch (e: Exception) {

                    }
                } while (downloads.moveToNext())
            }
            downloads.close()
        }

    }

    /**
     * Needs loaded details. It builds a long link whose query carries the package name and the
     * encoded title and image, asks Firebase Dynamic Links for a short link, and on success opens
     * a share chooser with the title and that link. On failure it shows a toast.
     */
    private fun createDynamicLink() {
        if(itemsDetails.isEmpty()) return
        val deepLink:String = "https://www.example.com/?id=${id}+2"


        val uri=Uri.parse("https://links.example/?link="+deepLink+"&apn="+this.packageName+"&st="+Uri.encode(itemsDetails[0].name)+"&sd=Watch now on Anime fire"+"&si="+Uri.encode(itemsDetails[0].image))


        FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLongLink(uri).buildShortDynamicLink().addOnSuccessListener { shortDynamicLink->

            val shortLink = shortDynamicLink.shortLink
            val previewLink = shortDynamicLink.previewLink

            Log.d("createDynamicLink",shortLink.toString())
            Log.d("createDynamicLink2",previewLink.toString())


            val shareIntent: Intent =Intent()
            shareIntent.action=Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT,itemsDetails[0].name+" " +"\n"+"شاهد الانمي الآن على انمي فاير"+"\n"+shortLink)
            shareIntent.type="text/plain"
            startActivity(Intent.createChooser(shareIntent,"مشاركة بـ"))

        }.addOnFailureListener{
            Log.d("createDynamicLink","error")
            Toast.makeText(this, "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the sign-in prompt with a transparent window background. Its button closes the prompt
     * and opens LoginActivity. The typeface is passed in rather than read from the field.
     */
    private fun showDialogLogin(face: Typeface){
        val builder = AlertDialog.Builder(this)
        val newView = LayoutInflater.from(this).inflate(R.layout.login_alert_dialog, null)
        val txtDialog: TextView =newView.findViewById(R.id.text_login_dialog)
        val btnDialog: Button =newView.findViewById(R.id.btn_login_dialog)

        txtDialog.typeface=face
        btnDialog.typeface=face

        builder.setView(newView)


         val alertDialog = builder.create()
         val window = alertDialog.window!!
         window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
         alertDialog.show()
        btnDialog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
                val intent = Intent(this@DetailsMovieActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })

    }

    /**
     * Updates optimistically: the icon switches and a snackbar shows before the delete finishes.
     * isFavorite changes only on success. On failure the filled icon comes back and a second
     * snackbar appears.
     */
    private fun deleteFromMyList(view: View){

        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))

        val snackBar=Snackbar.make(view,"تمت الإزالة من المفضلة " , Snackbar.LENGTH_SHORT).setAction("Action", null)
        snackBar.show()
        db.collection("MyList").document("MyList").collection(auth!!.currentUser!!.uid).document(idMyList).delete()
            .addOnCompleteListener(object : OnCompleteListener<Void>{

                override fun onComplete(task: Task<Void>) {
                    if(task.isSuccessful){
                        isFavorite=false
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
                    }else{
                        val snackBar2=Snackbar.make(view,"لم تتم الإزالة من المفضلة " , Snackbar.LENGTH_SHORT).setAction("Action", null)
                        snackBar2.show()
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite_white, null))

                    }
                }

            })
    }

    /**
     * Builds a MyList entry from itemsDetails[0] with the numeric id, the "m" key, type "m" and
     * the current time, then writes it with the same optimistic icon handling as deleting. A
     * non-numeric id or empty details throws inside the try, so nothing is written. For example,
     * id "42" stores 42 under document "m42".
     */
    private fun addToMyList(view: View){
        try {
            val calendar: Calendar = Calendar.getInstance()
            val currentTime:Date = calendar.time
            val item: ItemDetails=itemsDetails[0]
            val idMyList2: Int= id!!.toInt()
            val image=item.image
            val name=item.name
            val animeType=item.animeType
            val type=item.type
            val itemAddToMyList:MyList= MyList(idMyList2,idMyList,image,name,"m",currentTime,true,animeType,type)
            findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite_white, null))
            val snackBar=Snackbar.make(view,"تمت الإضافة الى المفضلة " , Snackbar.LENGTH_SHORT).setAction("Action", null)
            snackBar.show()
            db.collection("MyList").document("MyList").collection(auth!!.currentUser!!.uid).document(idMyList).set(itemAddToMyList).addOnCompleteListener(object : OnCompleteListener<Void>{
                override fun onComplete(task: Task<Void>) {
                    if(task.isSuccessful){
                        isFavorite=true
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite_white, null))

                    }else{
                        val snackBar2=Snackbar.make(view,"لم تتم الإضافة ! حاول مرة اخرى" , Snackbar.LENGTH_SHORT).setAction("Action", null)
                        snackBar2.show()
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
                    }
                }

            })
        } catch (e: Exception) {
        }
    }

    /**
     * Adds the details menu, which includes the report item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater

        inflater.inflate(R.menu.details_menu, menu)
        return true
    }

    /**
     * The report item opens a dialog. Empty text only shows a toast; otherwise sendProblem runs.
     * The home arrow finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.report->{
                val builder = AlertDialog.Builder(this)
                val newView = LayoutInflater.from(this).inflate(R.layout.layout_report, null)
                val btnReport:Button=newView.findViewById(R.id.btn_send_report)
                val txtReport: EditText =newView.findViewById(R.id.ed_report)
                val textReport: TextView =newView.findViewById(R.id.text_report)
                val progressReport: ProgressBar =newView.findViewById(R.id.progress_report)

                builder.setView(newView)
                val face: Typeface =
                    Typeface.createFromAsset(
                        assets,
                        "fonts/font1.ttf"
                    )
                textReport.typeface=face
                btnReport.typeface=face

                val alertDialog = builder.create()
                val window = alertDialog.window!!
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
                btnReport.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        if (txtReport.text.toString().length==0){
                            Toast.makeText(this@DetailsMovieActivity,
                                "الرجاء كتابة المشكلة",
                                Toast.LENGTH_SHORT
                            ).show()
                        }else{
                            sendProblem(txtReport.text.toString(),alertDialog,progressReport)
                        }

                    }

                })

                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }

            else ->return false
        }
    }

    /**
     * Writes a Report to a new auto-id document in Reports. When signed out, the email is the
     * literal string "null". The name also becomes "null" when details are missing, through
     * getOrNull and toString. The progress bar hides either way, and the dialog closes only on
     * success so the user can retry.
     */
    private fun sendProblem(message: String,dialog: AlertDialog,progressBar: ProgressBar) {

        try {
            progressBar.visibility=View.VISIBLE
            val email: String
            if(auth.currentUser!=null) {
                email = auth!!.currentUser!!.email.toString()
            }else{
                email="null"
            }
            val item = Report(
                id.toString(), message,
                itemsDetails.getOrNull(0)?.name.toString(), email
            )
            db.collection("Reports").document().set(item).addOnCompleteListener(object : OnCompleteListener<Void>{
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful){
                        progressBar.visibility= View.GONE
                        Toast.makeText(this@DetailsMovieActivity, "تم الارسال بنجاح", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()

                    }else{
                        progressBar.visibility= View.GONE
                        Toast.makeText(this@DetailsMovieActivity, "خطأ في الارسال حاول مرة اخرى !", Toast.LENGTH_SHORT).show()

                    }
                }
            })
        } catch (e: Exception) {

        }


    }

    /**
     * Hides the watch frame and the info layout while the document is fetched from the movies
     * collection. The favorites and watch-status reads start at the same time, without waiting for
     * this result.
     */
    private fun loadDataDetails(id:String){
        findViewById<FrameLayout>(R.id.frameLayout_Watch).visibility=View.INVISIBLE
        findViewById<LinearLayout>(R.id.linear_layout_m).visibility=View.INVISIBLE
        db.collection(movies).document(id)
            .get()
            .addOnSuccessListener (object : OnSuccessListener<DocumentSnapshot>
            {
                override fun onSuccess(snapshot: DocumentSnapshot) {
                    try {
                        Log.d("AnimationDetails Log","load success")
                        findViewById<FrameLayout>(R.id.frameLayout_Watch).visibility=View.VISIBLE
                        findViewById<LinearLayout>(R.id.linear_layout_m).visibility=View.VISIBLE
                        // toObject returns null for a missing document. The !! then throws into
                        // the catch below, which shows the error toast.
                        itemsDetails.add(snapshot.toObject(ItemDetails::class.java)!!)
                        findViewById<FrameLayout>(R.id.frameLayout_progress_movie).visibility=View.GONE
                        setData(itemsDetails[0])
                        // partsName must be set before loadDataSimilar runs, because the sort
                        // dialog reuses it later.
                        partsName=itemsDetails[0].partsName
                        loadDataSimilar(partsName)

                    } catch (e: Exception) {
                        Log.d("AnimationDetails Log","load failed")
                        findViewById<FrameLayout>(R.id.frameLayout_progress_movie).visibility=View.GONE
                        Toast.makeText(this@DetailsMovieActivity, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()

                    }
                }
            }).addOnFailureListener(object :OnFailureListener{
                // Shows the Firestore error message. The progress frame is left as it is in this
                // path.
                override fun onFailure(e: Exception) {
                    Toast.makeText(this@DetailsMovieActivity, e.message, Toast.LENGTH_SHORT).show()
                }

            })

        if(auth!!.currentUser!=null){
            checkMyList()
            checkMyWatched()
        }


    }

    /**
     * Returns early if details haven't loaded. Otherwise it overwrites this movie's MyListV2
     * document with all three flags and the current time, so each chip tap stores the full state.
     * Only success is logged.
     */
    private fun saveWatchedMyList(){
        val item: ItemDetails=itemsDetails.getOrNull(0) ?: return
        val calendar: Calendar = Calendar.getInstance()
        val currentTime:Date = calendar.time
        val idMyList2: Int= id!!.toInt()
        val name=item.name
        val image=item.image
        val type=item.idType
        val status=item.type
        val itemAdded=Watched(idMyList2,name,image,type,true,"",status,watchingNow,WLWI,watchedDone,currentTime)
        db.collection("MyList").document("MyListV2").collection(auth!!.currentUser!!.uid).document(idMyList).set(itemAdded).addOnSuccessListener (object : OnSuccessListener<Void>{
            override fun onSuccess(result: Void?) {
                Log.d(TAQ,"save watched is success")

            }


        })

    }


    /**
     * Reads the saved watch flags. toString().toBoolean() turns a missing field ("null") into
     * false, while the string "true" gives true. The chips are only updated when the document
     * exists.
     */
    private fun checkMyWatched(){


        db.collection("MyList").document("MyListV2").collection(auth!!.currentUser!!.uid).document(idMyList)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
                override fun onSuccess(snapshot: DocumentSnapshot) {
                    if(snapshot.exists()){
                        watchingNow=snapshot.get("watching_now").toString().toBoolean()
                        WLWI=snapshot.get("would_like_watch_it").toString().toBoolean()
                        watchedDone=snapshot.get("watched_done").toString().toBoolean()
                        checkChip(watchingNow,WLWI,watchedDone)

                    }
                }

            })


    }

    /**
     * Only switches chips on. A chip whose flag is false keeps whatever state it already has.
     */
    private fun checkChip(watchingNow: Boolean,wouldLikeWatchIt: Boolean,watchedDone: Boolean){
        if(watchingNow){
            findViewById<Chip>(R.id.chipWatchingNow).isCheckable = true
            findViewById<Chip>(R.id.chipWatchingNow).chipBackgroundColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,R.color.colorAccent))
        }
        if(wouldLikeWatchIt){
            findViewById<Chip>(R.id.chipLikeToWatchIt).isCheckable = true
            findViewById<Chip>(R.id.chipLikeToWatchIt).chipBackgroundColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,R.color.colorAccent))
        }
        if(watchedDone){
            findViewById<Chip>(R.id.chipDoneWatched).isCheckable = true
            findViewById<Chip>(R.id.chipDoneWatched).chipBackgroundColor = ColorStateList.valueOf(
                ContextCompat.getColor(
                    this,R.color.colorAccent))
        }
    }

    /**
     * Fills the header views. A rate of 0.0 shows "N/A", an empty studios string hides the studio
     * line, and otherwise the studio line gets a prefix. Any exception is swallowed, so the views
     * stay partly filled.
     */
    private fun setData(item: ItemDetails) {

        try {
            Glide.with(this).load(item.image).into(findViewById<ImageView>(R.id.imageWatch))
            textName.text=item.name
            textType.text=item.type
            textYear.text=item.year
            textLength.text=item.length
            textStory.text=item.story
            textCountry.text=item.country
            textQuality.text=item.quality
            findViewById<TextView>(R.id.text_ageGroup_m).text=item.ageGroup
            if(item.rate==0.0){
                textRate.text="N/A"
            }else {
                textRate.text=item.rate.toString()
            }
            if(item.studios==""){
                findViewById<TextView>(R.id.text_studio_movie).visibility=View.GONE
            }else{
                findViewById<TextView>(R.id.text_studio_movie).text="إنتاج: "+item.studios
            }

            findViewById<FrameLayout>(R.id.frameLayout_progress_movie).visibility=View.GONE


        } catch (e: Exception) {

        }

    }


    /**
     * Runs two queries with the same partsName filter and YOP order, one on the TV collection and
     * one on movies. The progress bar shows until they finish.
     */
    private fun loadDataSimilar(partsName:String){

        findViewById<ProgressBar>(R.id.progressBar_similar).visibility=View.VISIBLE

        val series: Task<QuerySnapshot> = when (selectedCategory) {
            "des" -> {
                db.collection(tv)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.DESCENDING)
                    .get()
            }
            "asc" -> {
                db.collection(tv)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.ASCENDING)
                    .get()
            }
            else -> {
                db.collection(tv)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.DESCENDING)
                    .get()
            }
        }

        val movie: Task<QuerySnapshot> = when (selectedCategory) {
            "des" -> {
                db.collection(movies)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.DESCENDING)
                    .get()
            }
            "asc" -> {
                db.collection(movies)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.ASCENDING)
                    .get()
            }
            else -> {
                db.collection(movies)
                    .whereEqualTo("partsName", partsName).orderBy("YOP", Query.Direction.DESCENDING)
                    .get()
            }
        }


        // Succeeds only when both queries succeed, and any failure goes to the failure listener.
        // Results come series first, then movies, so they are not merged by YOP. With "des", TV [A
        // 2020, B 2018] and movie [C 2021] display as A, B, C.
        val tasks: Task<List<QuerySnapshot>?> = Tasks.whenAllSuccess(series, movie)
        tasks.addOnSuccessListener(object : OnSuccessListener<List<QuerySnapshot>?> {


            override fun onSuccess(queryDocumentSnapshots: List<QuerySnapshot>?) {
                // This hides the heading but falls through. The null case then throws at !! and is
                // handled by the catch.
                if(queryDocumentSnapshots.isNullOrEmpty()){
                    findViewById<TextView>(R.id.title_similar).visibility=View.GONE
                }
                try {
                    // Skips the current movie by comparing its id as a string, and skips repeated
                    // ids across both collections. With id "42", an item whose id is 42 is left
                    // out.
                    val listId= ArrayList<Int>()
                    for (documentSnapshots in queryDocumentSnapshots!!) {
                        for (snapshot in documentSnapshots) {
                            val item: ItemData = snapshot.toObject(ItemData::class.java)
                            if(item.id.toString()!=id){
                                if(!listId.contains(item.id)){
                                    listId.add(item.id)
                                    items.add(item)
                                }
                            }




                        }
                    }

                    // When no other titles match, the heading is hidden, so the empty grid has no
                    // title.
                    if (items.isEmpty()){
                        findViewById<TextView>(R.id.title_similar).visibility=View.GONE
                    }

                    findViewById<ProgressBar>(R.id.progressBar_similar).visibility=View.GONE
                    // The adapter is set again on each load, which attaches it the first time.
                    recyclerView.setAdapter(adapter)
                    adapter.notifyDataSetChanged()

                } catch (e: Exception) {
                    findViewById<ProgressBar>(R.id.progressBar_similar).visibility=View.GONE
                    findViewById<TextView>(R.id.title_similar).visibility=View.GONE

                }
            }


        }).addOnFailureListener(object : OnFailureListener{
            // On failure, the similar section is hidden entirely instead of showing an error.
            override fun onFailure(e: Exception) {
                findViewById<ProgressBar>(R.id.progressBar_similar).visibility=View.GONE
                findViewById<TextView>(R.id.title_similar).visibility=View.GONE
            }

        })
    }

}
