/*
 * Shows one TV show's details and its episode list, and lets a signed-in user favourite it, tag
 * its watch state, report a problem or share it. onCreate binds the views, reads the show id from
 * the launching intent, wires every button, chip and spinner, then calls loadDataDetails, which
 * fetches the show document from Firestore. setData fills the views and calls loadEpisode for
 * season_1, which loads a first page of up to 15 episodes into the RecyclerView. The details list,
 * collection, isDescending and the favourite and tag flags are shared state that later clicks
 * read, so actions that need details[0] do nothing or fail quietly until that first fetch has
 * returned. onStart adds the scroll listener that requests further pages and asks the view model
 * about the saved watch state.
 */
package com.calretra.ui.details

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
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
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Adapters.EpisodeAdapter
import com.calretra.LoginActivity
import com.calretra.Models.ItemDetails
import com.calretra.Models.ItemSeasons
import com.calretra.Models.MyList
import com.calretra.Models.Report
import com.calretra.Models.Watched
import com.calretra.R
import com.calretra.Utils.Common
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.jaredrummler.materialspinner.MaterialSpinner

import java.util.Calendar
import java.util.Date

/**
 * Firestore paths used here: the show lives at tvShow/ID with one subcollection per season named
 * season_N, favourites at MyList/MyList/uid/idMyList, and watch tags at
 * MyList/MyListV2/uid/idMyList.
 */
class DetailsTVShowActivity : AppCompatActivity() {
    private val TAG = "detailsTVActivity"
    private var mToolbarView: Toolbar? = null

    /**
     * Root Firestore collection holding the shows, copied from Common.TV_SHOW in onCreate.
     */
    internal lateinit var tvShow: String
    internal lateinit var adapter: EpisodeAdapter
    /**
     * Episode rows of the current page as ItemSeasons objects; loadEpisode clears and refills it,
     * and the same list is handed to each new EpisodeAdapter.
     */
    internal lateinit var items: MutableList<Any?>
    /**
     * Holds at most the one ItemDetails fetched by loadDataDetails; every reader uses index 0, so
     * it is empty until that fetch succeeds.
     */
    internal lateinit var details: ArrayList<ItemDetails>

    internal lateinit var recyclerView: RecyclerView
    internal lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var textName: TextView
    private lateinit var textType: TextView
    private lateinit var textQuality: TextView
    private lateinit var textYear: TextView
    private lateinit var textCountSeasons: TextView
    private lateinit var textLength: TextView
    private lateinit var textStory: TextView
    private lateinit var textRate: TextView
    private lateinit var textStatus: TextView
    private lateinit var fabDownload: FloatingActionButton

    /**
     * Last document of the most recently loaded page; stays unset until a season query returns at
     * least one episode.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    /**
     * Name of the season subcollection shown now, e.g. season_3; the order spinner reloads
     * whatever it holds.
     */
    internal var collection: String? = null
    /**
     * Show id taken from the intent's id extra; null if the intent had no extras.
     */
    internal var ID: String? = null
    /**
     * Season number only, e.g. 3 for season_3, used to build NAME_EP.
     */
    private var SEASON: String? = null

    /**
     * Whether the show is in the user's favourites; it changes only after Firestore confirms a
     * read, add or delete, and it decides whether fab_add adds or deletes.
     */
    private var isFavorite = false
    /**
     * The three watch tags are written together by saveWatchedMyList; each chip toggles one of
     * them, and checkMyWatched loads them from the stored document.
     */
    private var watchingNow = false
    private var WLWI = false
    private var watchedDone = false

    internal val db = FirebaseFirestore.getInstance()
    internal lateinit var auth: FirebaseAuth
    /**
     * True once a further page has been requested, so repeated scroll events at the bottom start
     * only one load.
     */
    internal var isLoading = false

    /**
     * Episode order for the season queries; true matches the first entry of the order spinner.
     */
    internal var isDescending = true
    /**
     * Document id for this show in the user's lists: the show id prefixed with t, e.g. id 42 gives
     * t42. Set only when the intent has extras.
     */
    private lateinit var idMyList: String
    private lateinit var model: ViewModelDetailsTV

    /**
     * Static values kept for the whole process, so they outlive this activity and each new
     * instance overwrites them as its show and season load.
     */
    companion object {
        var NAME_ANIME: String? = null
        var NAME_EP: String? = null
        var idAnime: String? = null
        var imageEP: String? = null
        var exists: Boolean? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_tv_show)
        // View model scoped to this activity; onStart asks it about the watched state.
        model = ViewModelProvider(this).get(ViewModelDetailsTV::class.java)

        // On M and later the theme-aware getColor overload is used; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark, null)
        } else {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        }

        mToolbarView = findViewById(R.id.toolbar_tv) as Toolbar
        setSupportActionBar(mToolbarView)
        if (supportActionBar != null) {
            // The title is blanked so the toolbar shows only the up arrow.
            mToolbarView?.title = ""
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        recyclerView = findViewById(R.id.recycler_view_Ep) as RecyclerView
        items = ArrayList()
        details = ArrayList()
        auth = FirebaseAuth.getInstance()

        textName = findViewById(R.id.text_name)
        textType = findViewById(R.id.text_type)
        textYear = findViewById(R.id.text_year)
        textLength = findViewById(R.id.text_length)
        textCountSeasons = findViewById(R.id.text_count_seasons)
        textRate = findViewById(R.id.text_rate)
        textStory = findViewById(R.id.text_story)
        textQuality = findViewById(R.id.text_quality)
        textStatus = findViewById(R.id.text_status)
        fabDownload = findViewById(R.id.fab_download)


        // Default season before any spinner choice; setData loads the same one.
        collection = "season_1"
        tvShow = Common.TV_SHOW

        // font1 styles the headings and buttons, and font2 the story text; face is also passed to
        // the login and report dialogs.
        val face = Typeface.createFromAsset(assets, "fonts/font1.ttf")
        val storyFace = Typeface.createFromAsset(assets, "fonts/font2.ttf")

        textStory.typeface = storyFace

        findViewById<TextView>(R.id.text_ep_count).typeface = face

        findViewById<TextView>(R.id.text_myList_tv).typeface = face

        findViewById<MaterialButton>(R.id.btn_report).typeface = face

        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // Nested scrolling is off so the outer NestedScrollView does the scrolling; its listener
        // in onStart triggers paging.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false

        // Without extras ID stays null and idMyList stays uninitialised, so no details are loaded
        // and a toast asks the user to try again.
        if (intent.extras != null) {
            ID = intent.getStringExtra("id")
            idAnime = ID
            idMyList = "t$ID"
        } else {
            Toast.makeText(this, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()
        }

        // download button
        fabDownload.setOnClickListener {
            // Collapses the app bar and scrolls the outer view to the episode count header,
            // bringing the episode list into view.
            findViewById<AppBarLayout>(R.id.appbarLayout).setExpanded(false, true)
            findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(
                0,
                findViewById<TextView>(R.id.text_ep_count).top
            )
        }

        // share button
        findViewById<FloatingActionButton>(R.id.fab_share).setOnClickListener {
            createDynamicLink()
        }

        // save to my list
        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener { view ->
            if (auth.currentUser != null) {
                if (isFavorite)
                    deleteFromMyList(view)
                else
                    addToMyList(view)
            } else {
                showDialogLogin(face)
            }
        }

        // scroll to the episode list
        findViewById<CardView>(R.id.cardWatch).setOnClickListener {
            // Same collapse and scroll as the download button.
            findViewById<AppBarLayout>(R.id.appbarLayout).setExpanded(false, true)
            findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(
                0,
                findViewById<TextView>(R.id.text_ep_count).top
            )
        }

        // select season
        findViewById<MaterialSpinner>(R.id.spinner).setOnItemSelectedListener { _, position, _, _ ->
            when (position) {
                // Position p loads season_(p+1), for up to 12 seasons. Position 0 skips the reload
                // when season_1 is already shown, e.g. right after setData; the other positions
                // reload even when that season is current.
                0 -> if (collection != "season_1") loadEpisode("season_1")
                1 -> loadEpisode("season_2")
                2 -> loadEpisode("season_3")
                3 -> loadEpisode("season_4")
                4 -> loadEpisode("season_5")
                5 -> loadEpisode("season_6")
                6 -> loadEpisode("season_7")
                7 -> loadEpisode("season_8")
                8 -> loadEpisode("season_9")
                9 -> loadEpisode("season_10")
                10 -> loadEpisode("season_11")
                11 -> loadEpisode("season_12")
            }
        }

        // select episode order
        findViewById<MaterialSpinner>(R.id.spinner_ascending).setOnItemSelectedListener { _, position, _, _ ->
            when (position) {
                // Either order reloads the current season from its first page; collection is not
                // null here because onCreate set it to season_1.
                0 -> {
                    isDescending = true
                    loadEpisode(collection!!)
                }
                1 -> {
                    isDescending = false
                    loadEpisode(collection!!)
                }
            }
        }

        //report problem
        findViewById<MaterialButton>(R.id.btn_report).setOnClickListener(ReportProblemClickListener(this, face))

        // tag watched done
        findViewById<Chip>(R.id.chipDoneWatched_tv).setOnClickListener {
            // The chip's isCheckable property stores whether the tag is on: a tap flips it,
            // recolours the chip to the accent or window background colour, sets watchedDone to
            // match and writes all three tags at once.
            if (auth.currentUser != null || auth.currentUser != null) {
                val chip = findViewById<Chip>(R.id.chipDoneWatched_tv)
                if (chip.isCheckable) {
                    findViewById<Chip>(R.id.chipDoneWatched_tv).isCheckable = false
                    findViewById<Chip>(R.id.chipDoneWatched_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow))
                    watchedDone = false
                    saveWatchedMyList()
                } else {
                    findViewById<Chip>(R.id.chipDoneWatched_tv).isCheckable = true
                    findViewById<Chip>(R.id.chipDoneWatched_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
                    watchedDone = true
                    saveWatchedMyList()
                }
            } else {
                showDialogLogin(face)
            }
        }

        // tag to watch it
        findViewById<Chip>(R.id.chipLikeToWatchIt_tv).setOnClickListener {
            // Same toggle as the watched chip, driving WLWI.
            if (auth.currentUser != null || auth.currentUser != null) {
                val chip = findViewById<Chip>(R.id.chipLikeToWatchIt_tv)
                if (chip.isCheckable) {
                    findViewById<Chip>(R.id.chipLikeToWatchIt_tv).isCheckable = false
                    findViewById<Chip>(R.id.chipLikeToWatchIt_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow))
                    WLWI = false
                    saveWatchedMyList()
                } else {
                    findViewById<Chip>(R.id.chipLikeToWatchIt_tv).isCheckable = true
                    findViewById<Chip>(R.id.chipLikeToWatchIt_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
                    WLWI = true
                    saveWatchedMyList()
                }
            } else {
                showDialogLogin(face)
            }
        }

        // tag watching now
        findViewById<Chip>(R.id.chipWatchingNow_tv).setOnClickListener {
            // Same toggle as the watched chip, driving watchingNow.
            if (auth.currentUser != null || auth.currentUser != null) {
                val chip = findViewById<Chip>(R.id.chipWatchingNow_tv)
                if (chip.isCheckable) {
                    findViewById<Chip>(R.id.chipWatchingNow_tv).isCheckable = false
                    findViewById<Chip>(R.id.chipWatchingNow_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow))
                    watchingNow = false
                    saveWatchedMyList()
                } else {
                    findViewById<Chip>(R.id.chipWatchingNow_tv).isCheckable = true
                    findViewById<Chip>(R.id.chipWatchingNow_tv).chipBackgroundColor =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
                    watchingNow = true
                    saveWatchedMyList()
                }
            } else {
                showDialogLogin(face)
            }
        }

        // Entries of the order spinner: index 0 is descending and index 1 ascending, matching its
        // listener above.
        val list = ArrayList<String>()
        list.add("عرض تنازلي")
        list.add("عرض تصاعدي")

        val arrayAdapter = ArrayAdapter(this, 0, list)
        findViewById<MaterialSpinner>(R.id.spinner_ascending).setAdapter(arrayAdapter)

        // Details load only when an id arrived; everything shown later depends on that fetch.
        if (ID != null) {
            loadDataDetails(ID!!)
        }
    }

    override fun onStart() {
        super.onStart()

        // lazy loading
        findViewById<NestedScrollView>(R.id.nestedScrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Counts as the bottom when scrollY reaches the content height minus the viewport
                // height while moving down; e.g. content 3000 px tall in a 1000 px view counts
                // from scrollY 2000.
                val isAtBottom = (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight) && scrollY > oldScrollY
                if (isAtBottom) {
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()
                    // Loads more only when no load is pending and the last loaded row is reached:
                    // with 15 rows, the first visible at 10 and 5 visible, 10 + 5 >= 15.
                    if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount) {
                        isLoading = true
                        findViewById<ProgressBar>(R.id.progress_load_more).visibility = View.VISIBLE
                        // The progress bar shows at once, while the actual load starts after the
                        // delay in loadNextEpisode.
                        loadNextEpisode()
                    }
                }
            }
        })

        // check the watched state of this show
        try {
            // exists stores the view model's answer; any exception, including the one thrown when
            // idMyList was never set, leaves it unchanged.
            exists = model.checkWatched(idMyList)
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the login prompt layout in a dialog whose window background is transparent, so only
     * the inflated layout is visible; its button closes the dialog and opens LoginActivity.
     */
    private fun showDialogLogin(face: Typeface) {
        val builder = AlertDialog.Builder(this)

        val v = LayoutInflater.from(this).inflate(R.layout.login_alert_dialog, null)
        val textLogin = v.findViewById<TextView>(R.id.text_login_dialog)
        val btnLogin = v.findViewById<Button>(R.id.btn_login_dialog)
        textLogin.typeface = face
        btnLogin.typeface = face

        builder.setView(v)

        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        btnLogin.setOnClickListener {
            dialog.dismiss()
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
        }
    }

    /**
     * Builds a long dynamic link holding the show id, the package name, and the show title and
     * image (both URI-encoded), asks Firebase Dynamic Links for a short version, then shares the
     * title and short link. Does nothing until details are loaded.
     */
    private fun createDynamicLink() {
        if (details.isEmpty()) return
        var link = ""
        try {
            val sb: StringBuilder = StringBuilder()
                .append("https://share.example/?link=")
                .append("https://www.example.com/?id=")
                .append(ID)
                .append("+1")
                .append("&apn=")
                .append(packageName)
                .append("&st=")
                .append(Uri.encode(details[0].name))
                .append("&sd=Watch now on Anime fire")
                .append("&si=")
                .append(Uri.encode(details[0].image))
            link = sb.toString()
        } catch (e: Exception) {
        }

        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLongLink(Uri.parse(link))
            .buildShortDynamicLink()
            .addOnSuccessListener { shortDynamicLink ->
                val shortLink = shortDynamicLink.shortLink
                val previewLink = shortDynamicLink.previewLink

                Log.d("createDynamicLink", "$shortLink")
                Log.d("createDynamicLink2", "$previewLink")

                // A plain-text ACTION_SEND through a chooser lets the user pick any sharing app.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "${details[0].name} \nشاهد الانمي الآن على انمي فاير\n$shortLink"
                )
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent, "مشاركة بـ"))
            }
            .addOnFailureListener {
                // On failure only a debug log and a toast appear; no share sheet opens.
                Log.d("createDynamicLink", "error")
                Toast.makeText(this, "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT)
                    .show()
            }
    }

    /**
     * The icon switches to the not-favourite state before the delete is sent; isFavorite becomes
     * false only on success, and on failure the icon returns to the favourite state with a
     * message.
     */
    private fun deleteFromMyList(view: View) {
        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
            resources.getDrawable(
                R.drawable.ic_favorite,
                null
            )
        )

        Snackbar.make(
            view, "تمت الإزالة من المفضلة ",
            Snackbar.LENGTH_SHORT
        )
            .setAction("Action", null).show()

        db.collection("MyList")
            .document("MyList")
            .collection(auth.currentUser!!.uid)
            .document(idMyList)
            .delete()
            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                if (task.isSuccessful) {
                    isFavorite = false
                    findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_favorite,
                            null
                        )
                    )
                } else {
                    Snackbar.make(
                        view, "لم تتم الإزالة من قائمتي ",
                        Snackbar.LENGTH_SHORT
                    )
                        .setAction("Action", null).show()
                    findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_favorite_white,
                            null
                        )
                    )
                }
            })
    }

    /**
     * Builds a MyList entry from the id, imageEP and details[0], shows the favourite icon at once,
     * then writes it with set, which replaces any document already stored under idMyList. A
     * non-numeric ID or missing details throws before the icon changes and is only logged.
     */
    private fun addToMyList(view: View) {
        try {
            val date = Calendar.getInstance().time
            val myListItem = MyList(
                Integer.parseInt(ID!!), idMyList, imageEP.toString(), details[0].name,
                "t", date, details[0].v2, details[0].animeType, details[0].type
            )

            findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                resources.getDrawable(
                    R.drawable.ic_favorite_white,
                    null
                )
            )
            Snackbar.make(
                view, "تمت الإضافة الى المفضلة ",
                Snackbar.LENGTH_SHORT
            )
                .setAction("Action", null).show()

            db.collection("MyList")
                .document("MyList")
                .collection(auth.currentUser!!.uid)
                .document(idMyList)
                .set(myListItem)
                .addOnCompleteListener(OnCompleteListener<Void> { task ->
                    if (task.isSuccessful) {
                        isFavorite = true
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                            resources.getDrawable(
                                R.drawable.ic_favorite_white,
                                null
                            )
                        )
                    } else {
                        // On failure the message and icon undo the early change, and isFavorite
                        // stays false.
                        Snackbar.make(
                            view, "لم تتم الإضافة ! حاول مرة اخرى",
                            Snackbar.LENGTH_SHORT
                        )
                            .setAction("Action", null).show()
                        findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                            resources.getDrawable(
                                R.drawable.ic_favorite,
                                null
                            )
                        )
                    }
                })
        } catch (e: Exception) {
            Log.d(TAG, "error: " + e.message)
        }
    }

    fun sendProblem(message: String, dialog: AlertDialog, progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
        // Signed-out reports carry the text null as email, and a missing show name also becomes
        // the text null.
        val email = if (auth.currentUser != null) auth.currentUser!!.email else "null"
        val report = Report(ID.toString(), message, details.getOrNull(0)?.name.toString(), email.toString())
        db.collection("Reports")
            .document()
            .set(report)
            .addOnCompleteListener(OnCompleteListener<Void> { task ->
                if (task.isSuccessful) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "تم الارسال بنجاح", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "خطأ في الارسال حاول مرة اخرى !", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Hides the watch frame and the main layout until the show document arrives. For a missing
     * document toObject returns null, so the !! throws and the catch hides the progress frame and
     * shows a toast.
     */
    private fun loadDataDetails(id: String) {
        findViewById<FrameLayout>(R.id.frameLayout_Watch_tv).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.linear_layout_t).visibility = View.INVISIBLE
        db.collection(tvShow)
            .document(id)
            .get()
            .addOnSuccessListener { documentSnapshot ->
                try {
                    findViewById<FrameLayout>(R.id.frameLayout_Watch_tv).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.linear_layout_t).visibility = View.VISIBLE
                    details.add(documentSnapshot.toObject(ItemDetails::class.java)!!)
                    setData(details[0])
                } catch (e: Exception) {
                    findViewById<FrameLayout>(R.id.frameLayout_progress).visibility = View.GONE
                    Toast.makeText(this, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener { e ->
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }

        // The list and tag checks start at once for signed-in users, alongside the details fetch,
        // so their results may arrive in any order.
        if (auth.currentUser != null) {
            checkMyList()
            checkMyWatched()
        }
    }

    /**
     * Copies the fetched fields into the views, fills the season spinner, hides the progress frame
     * and loads season_1. An exception stops at the step where it occurs, leaving the later views
     * unfilled.
     */
    private fun setData(itemDetails: ItemDetails) {
        try {
            // The image is cached on disk as the decoded resource and skipped in the memory cache.
            Glide.with(this)
                .load(itemDetails.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .into(findViewById<ImageView>(R.id.imageWatch))
            // Kept statically for addToMyList, which stores it as the favourite's image.
            imageEP = itemDetails.image

            textName.text = itemDetails.name

            textType.text = itemDetails.type

            textYear.text = itemDetails.year

            textLength.text = itemDetails.length

            textStory.text = itemDetails.story

            textQuality.text = itemDetails.quality

            textStatus.text = "[" + itemDetails.status + "]"

            findViewById<TextView>(R.id.text_ageGroup).text = itemDetails.ageGroup

            // A rate of exactly 0.0 is shown as N/A; any other value prints as is, e.g. 7.5.
            if (itemDetails.rate == 0.0) {
                textRate.text = "N/A"
            } else {
                textRate.text = itemDetails.rate.toString()
            }

            // The text null marks a missing note, in which case the note view keeps its layout's
            // visibility.
            if (itemDetails.animeNote != "null") {
                findViewById<TextView>(R.id.text_anime_note).text = itemDetails.animeNote
                findViewById<TextView>(R.id.text_anime_note).visibility = View.VISIBLE
            }

            // Falls back to the number of season entries when countSeasons holds the text null;
            // e.g. three seasons show 3.
            if (itemDetails.countSeasons != "null") {
                textCountSeasons.text = itemDetails.countSeasons
            } else {
                textCountSeasons.text = itemDetails.seasons!!.size.toString()
            }

            NAME_ANIME = itemDetails.name

            // Season names from the document feed the spinner; the listener reads position p in
            // this list as season_(p+1).
            val adapter = ArrayAdapter(this, 0, itemDetails.seasons!!)
            findViewById<MaterialSpinner>(R.id.spinner).setAdapter(adapter)

            // Refreshes NAME_EP only when a season has already been loaded.
            if (SEASON != null)
                NAME_EP = details[0].name.toString() + "+" + SEASON

            findViewById<FrameLayout>(R.id.frameLayout_progress).visibility = View.GONE

            loadEpisode("season_1")
        } catch (e: Exception) {
        }
    }


    /**
     * Reads the favourite document and sets isFavorite and the fab icon from whether it exists; a
     * failed read changes nothing.
     */
    private fun checkMyList() {
        db.collection("MyList")
            .document("MyList")
            .collection(auth.currentUser!!.uid)
            .document(idMyList)
            .get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    isFavorite = true
                    findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_favorite_white,
                            null
                        )
                    )
                } else {
                    isFavorite = false
                    findViewById<FloatingActionButton>(R.id.fab_add).setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_favorite,
                            null
                        )
                    )
                }
            }
    }

    /**
     * Writes the three watch tags with the show data to MyListV2 under idMyList, overwriting the
     * previous document each time. It returns without writing until details are loaded, so taps
     * before that only change the chip.
     */
    private fun saveWatchedMyList() {
        val mItemDetails: ItemDetails = details.getOrNull(0) ?: return

        val date: Date = Calendar.getInstance().time
        // idAnime mirrors ID; a non-numeric id throws here.
        val showId = Integer.parseInt(idAnime!!)
        val name = mItemDetails.name
        val image = mItemDetails.image
        val idType = mItemDetails.idType
        val animeType = mItemDetails.animeType
        val type = mItemDetails.type

        val mWatched =
            Watched(
                showId,
                name,
                image,
                idType,
                false,
                animeType,
                type,
                watchingNow,
                WLWI,
                watchedDone,
                date
            )


        // Only success is logged; after a failed write the chip still shows the new state.
        db.collection("MyList")
            .document("MyListV2")
            .collection(auth.currentUser!!.uid)
            .document(idMyList)
            .set(mWatched)
            .addOnSuccessListener {
                Log.d(TAG, "save watched is success")
            }
    }

    /**
     * Restores the three tags from MyListV2 when the document exists; a field that is missing
     * reads as the text null, and anything but true (ignoring case) becomes false.
     */
    private fun checkMyWatched() {
        db.collection("MyList")
            .document("MyListV2")
            .collection(auth.currentUser!!.uid)
            .document(idMyList)
            .get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    watchingNow =
                        documentSnapshot["watching_now"].toString().toBoolean()
                    WLWI =
                        documentSnapshot["would_like_watch_it"].toString().toBoolean()
                    watchedDone = documentSnapshot["watched_done"].toString().toBoolean()
                    checkChip(watchingNow, WLWI, watchedDone)
                }
            }
    }

    /**
     * Only switches chips on, using isCheckable as the on flag plus the accent colour; a false tag
     * leaves its chip as it already is.
     */
    private fun checkChip(watchingNow: Boolean, wouldLikeWatchIt: Boolean, watchedDone: Boolean) {
        if (watchingNow) {
            val chip = findViewById<Chip>(R.id.chipWatchingNow_tv)
            chip.isCheckable = true
            findViewById<Chip>(R.id.chipWatchingNow_tv).chipBackgroundColor =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
        }
        if (wouldLikeWatchIt) {
            val chip = findViewById<Chip>(R.id.chipLikeToWatchIt_tv)
            chip.isCheckable = true
            findViewById<Chip>(R.id.chipLikeToWatchIt_tv).chipBackgroundColor =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
        }
        if (watchedDone) {
            val chip = findViewById<Chip>(R.id.chipDoneWatched_tv)
            chip.isCheckable = true
            findViewById<Chip>(R.id.chipDoneWatched_tv).chipBackgroundColor =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent))
        }
    }

    /**
     * Loads the first page, up to 15 episodes, of the given season in the current order, replacing
     * the rows and the adapter. Called after setData and on every spinner change.
     */
    private fun loadEpisode(Season: String) {
        collection = Season

        findViewById<ProgressBar>(R.id.progress_ep).visibility = View.VISIBLE

        // Keeps the part after the underscore: season_10 gives 10.
        SEASON = Season.split("_")[1]
        if (details.getOrNull(0)?.name != null) {

            NAME_EP = details[0].name.toString() + "+" + SEASON
        }
        // The two branches differ only in the sort direction on idEpisode.
        val task = if (isDescending) {
            db.collection(tvShow)
                .document(ID.toString())
                .collection(Season)
                .orderBy("idEpisode", Query.Direction.DESCENDING)
                .limit(15)
                .get()
        } else {
            db.collection(tvShow)
                .document(ID.toString())
                .collection(Season)
                .orderBy("idEpisode", Query.Direction.ASCENDING)
                .limit(15)
                .get()
        }

        task.addOnSuccessListener { queryDocumentSnapshots ->
                if (queryDocumentSnapshots.size() >= 1) {
                    try {
                        items.clear()
                        // lastVisible becomes the last document of this page.
                        lastVisible =
                            queryDocumentSnapshots
                                .documents[queryDocumentSnapshots.size() - 1]
                        for (d in queryDocumentSnapshots) {
                            items.add(d.toObject(ItemSeasons::class.java))
                        }
                        // A new adapter is built for each page load around the shared items list.
                        adapter = EpisodeAdapter(this, items)
                        findViewById<ProgressBar>(R.id.progress_ep).visibility = View.GONE
                        recyclerView.adapter = adapter
                        adapter.notifyDataSetChanged()

                        // Only in descending order is the first row the highest idEpisode, which
                        // is shown as the episode count: ids 1 to 24 give 24. In ascending order
                        // the label keeps its previous text.
                        if (isDescending) {
                            // the newest episode's id is the total episode count
                            val item = (items[0] as ItemSeasons)
                            val count = item.idEpisode
                            findViewById<TextView>(R.id.text_ep_count).text = "عدد الحلقات : $count"
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "error : " + e.message)
                    }

                } else {
                    // An empty season clears the rows; the notify is skipped when no adapter has
                    // been set yet.
                    items.clear()
                    recyclerView.adapter?.notifyDataSetChanged()
                    findViewById<ProgressBar>(R.id.progress_ep).visibility = View.GONE
                }
            }
    }

    /**
     * Runs LoadNextEpisodesRunnable after 500 ms through a Handler on the calling thread's looper.
     */
    private fun loadNextEpisode() {
        Handler().postDelayed(
            LoadNextEpisodesRunnable(this),
            500
        )
    }

    /**
     * The up arrow closes the activity; every other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return false
        }
    }
}
