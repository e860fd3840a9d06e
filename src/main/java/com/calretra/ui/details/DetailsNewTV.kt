/*
 * Shows the details screen for one TV title. It reads the id from the launching intent, fetches
 * that title's Firestore document from the collection named by Common.TV_SHOW, fills the header
 * views, and then loads the episodes from the season_1 subcollection into a RecyclerView. Episodes
 * arrive in pages of 15, sorted by idEpisode in either direction; a scroll listener set in onStart
 * asks for later pages through LoadNextNewTVEpisodesRunnable, and a numeric search box replaces
 * the list with matching episodes. For a signed-in user it also keeps a favourite document under
 * MyList/MyList/{uid} and a three-flag watch-status document under MyList/MyListV2/{uid}, both
 * keyed by idMyList, and shows them through the FAB icon and the chip colours. The loaded title
 * sits in details[0] and is needed for sharing, favouriting, saving status and opening related
 * titles, while items, adapter and lastVisible hold the episode page currently shown.
 */
package com.calretra.ui.details

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Adapters.EpisodeAdapterNew
import com.calretra.LoginActivity
import com.calretra.Models.ItemDetails
import com.calretra.Models.ItemSeasons
import com.calretra.Models.MyList
import com.calretra.Models.Report
import com.calretra.Models.Watched
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.tasks.Task
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.jaredrummler.materialspinner.MaterialSpinner
import kotlinx.android.synthetic.main.activity_details_new_t_v.*

import java.util.Calendar

/**
 * Implements TextWatcher itself so the episode search box calls back into afterTextChanged on
 * every edit.
 */
class DetailsNewTV : AppCompatActivity(), TextWatcher {

    /**
     * Filled once by loadDataDetails with the fetched title. Every reader checks isEmpty or uses
     * getOrNull(0) before touching element 0, except addToMyList, which relies on its try block.
     */
    internal lateinit var details: ArrayList<ItemDetails>
    internal lateinit var auth: FirebaseAuth

    private lateinit var textName: TextView
    private lateinit var textType: TextView
    private lateinit var textYear: TextView
    private lateinit var textLength: TextView
    private lateinit var textRate: TextView
    private lateinit var textStory: TextView
    private lateinit var textAnimeType: TextView
    private lateinit var textQuality: TextView
    private lateinit var textCountEp: TextView
    private lateinit var textseason: TextView
    private lateinit var textStatus: TextView
    internal lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The episode rows currently shown. loadEpisode and searchForEpisode clear and refill this
     * list before building a new EpisodeAdapterNew from it.
     */
    internal lateinit var items: MutableList<Any?>
    internal lateinit var recyclerView: RecyclerView

    internal lateinit var adapter: EpisodeAdapterNew
    /**
     * Document id shared by the favourite and watch-status documents: the letter t followed by the
     * intent id, so id 42 gives t42.
     */
    private lateinit var idMyList: String
    private lateinit var fabDownload: FloatingActionButton
    private lateinit var model: ViewModelDetailsNewTV
    internal lateinit var face: Typeface

    /**
     * Mirrors whether the favourite document exists and decides, on each FAB tap, whether to
     * delete or add. It changes only after a server write or read completes.
     */
    private var isFavorite = false
    /**
     * watchingNow, WLWI and watchedDone are the three status flags that saveWatchedMyList writes
     * together and checkMyWatched restores.
     */
    private var watchingNow = false
    /**
     * Set by the scroll listener so that only one next-page request is queued at a time.
     */
    var isLoading = false

    private var watchedDone = false
    /**
     * Sort direction for loadEpisode; true asks for the highest idEpisode first.
     */
    internal var isDescending = true

    /**
     * Last document of the most recent page or search result, kept as the cursor for fetching the
     * following page.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    internal var ID: String? = null

    internal lateinit var tvShow: String
    private var WLWI = false
    private var mToolbarView: Toolbar? = null


    /**
     * Companion fields are shared by every instance in the process, so opening another details
     * screen overwrites them. This class sets idAnime from the intent and sets imageEP and
     * NAME_ANIME from the loaded title.
     */
    companion object {
        var NAME_ANIME: String? = null
        var idAnime: String? = null
        var NAME_EP: String? = null
        var imageEP: String? = null
        var exists: Boolean? = null
    }

    private val TAG = "detailsTVActivity"
    val db = FirebaseFirestore.getInstance()

    /**
     * Wires the views and listeners, then calls loadDataDetails only when an id arrived. Without
     * extras, a toast is shown and nothing is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_new_t_v)

        model = ViewModelProvider(this).get(ViewModelDetailsNewTV::class.java)

        // Resources.getColor with a theme argument exists from API 23; older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark, null)
        } else {
            window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        }
        mToolbarView = toolbar_tv_new_tv
        setSupportActionBar(mToolbarView)

        if (supportActionBar != null) {
            // Blanks the toolbar title but keeps the up arrow, which onOptionsItemSelected maps to
            // finish.
            mToolbarView?.title = ""
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Clearing focus and scrolling to the top keep the keyboard closed and the header in view
        // when the screen opens.
        ed_episode_search_InputText.clearFocus()
        ed_episode_search.clearFocus()
        nestedScrollView_new_tv.smoothScrollTo(0, 0)

        recyclerView = recycler_view_Ep_new_tv
        items = ArrayList<Any?>()
        details = ArrayList<ItemDetails>()

        auth = FirebaseAuth.getInstance()

        textName = text_name_new_tv
        textType = text_type_new_tv
        textYear = text_year_new_tv
        textLength = text_length_new_tv
        textRate = text_rate_new_tv
        textStory = text_story_new_tv
        textQuality = text_quality_new_tv
        textAnimeType = text_anime_type_new_tv
        textCountEp = text_count_ep_new_tv
        textStatus = text_status_new_tv
        textseason = text_season_new_tv
        fabDownload = fab_download
        tvShow = Common.TV_SHOW


        ed_episode_search.addTextChangedListener(this)

        face = Typeface.createFromAsset(assets, "fonts/font1.ttf")

        val storyFace = Typeface.createFromAsset(assets, "fonts/font2.ttf")

        text_story_new_tv.typeface = storyFace
        text_season_new_tv.typeface = storyFace
        text_studios_new_tv.typeface = storyFace
        text_episode.typeface = face
        btn_related.typeface = face
        text_myList__new_tv.typeface = face
        ed_episode_search_InputText.typeface = face

        // The list sits inside nestedScrollView_new_tv with its own nested scrolling disabled, so
        // paging is driven by the outer scroll view's listener in onStart, not by the
        // RecyclerView.
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false

        // When the extra is absent, ID stays null and the loadDataDetails call further down is
        // skipped.
        if (intent.extras != null) {

            ID = intent.getStringExtra("id")
            idAnime = ID
            idMyList = "t" + ID.toString()

        } else {
            Toast.makeText(this, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()
        }

        // Collapses the app bar and scrolls the outer view to the top of view_above_btnRelated;
        // the watch card below does the same.
        fabDownload.setOnClickListener {
            appbarLayout_new_tv.setExpanded(false, true)
            nestedScrollView_new_tv.smoothScrollTo(0, view_above_btnRelated.top)

        }

        fab_share.setOnClickListener {

            createDynamicLink()

        }

        // Favourite toggle. Signed-out users get the login dialog; otherwise isFavorite picks
        // delete or add.
        fab_add.setOnClickListener {

            if (auth.currentUser != null) {
                if (isFavorite) {
                    deleteFromMyList(it)
                } else {
                    addToMyList(it)
                }
            } else showDialogLogin(face)
        }



        cardWatch.setOnClickListener {
            appbarLayout_new_tv.setExpanded(false, true)
            nestedScrollView_new_tv.smoothScrollTo(0, view_above_btnRelated.top)

        }

        // Spinner position 0 means descending and 1 means ascending; either choice reloads the
        // first page from scratch.
        spinner_ascending_new_tv.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any?> {
            override fun onItemSelected(spinner: MaterialSpinner, i: Int, l: Long, item: Any?) {
                when (i) {
                    0 -> {
                        isDescending = true
                        loadEpisode()
                    }
                    1 -> {
                        isDescending = false
                        loadEpisode()
                    }
                }
            }
        })

        btn_related.setOnClickListener {
            // Does nothing until the title document has loaded, because partsName comes from
            // details[0].
            if (details.isEmpty()) return@setOnClickListener
            val relatedIntent = Intent(this,ActivityFragment::class.java)
            relatedIntent.putExtra("fragment",7)
            relatedIntent.putExtra("related",details[0].partsName)
            relatedIntent.putExtra("id", idAnime)
            startActivity(relatedIntent)
        }

        // The chip's isCheckable property doubles as its on/off state. A tap flips it, swaps the
        // background between backgroundWindow and colorAccent, copies the new state into
        // watchedDone and saves all three flags.
        chipDoneWatched_new_tv.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
                return@setOnClickListener
            }
            val chip = chipDoneWatched_new_tv
            if (chip.isCheckable) {
                chip.isCheckable = false
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow)))
                watchedDone = false
                saveWatchedMyList()
            } else {
                chip.isCheckable = true
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
                watchedDone = true
                saveWatchedMyList()
            }
        }

        // Same toggle pattern as the chip above, driving WLWI.
        chipLikeToWatchIt_new_tv.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
                return@setOnClickListener
            }
            val chip = chipLikeToWatchIt_new_tv
            if (chip.isCheckable) {
                chip.isCheckable = false
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow)))
                WLWI = false
                saveWatchedMyList()
            } else {
                chip.isCheckable = true
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
                WLWI = true
                saveWatchedMyList()
            }
        }

        // Same toggle pattern again, driving watchingNow.
        chipWatchingNow_new_tv.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
                return@setOnClickListener
            }
            val chip = chipWatchingNow_new_tv
            if (chip.isCheckable) {
                chip.isCheckable = false
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.backgroundWindow)))
                watchingNow = false
                saveWatchedMyList()
            } else {
                chip.isCheckable = true
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
                watchingNow = true
                saveWatchedMyList()
            }
        }


        // Spinner entries in index order: the first maps to descending and the second to ascending
        // in the listener above.
        val orderList = ArrayList<String>()
        orderList.add("عرض تنازلي")
        orderList.add("عرض تصاعدي")

        val adapter= ArrayAdapter(this, 0, orderList)

        findViewById<MaterialSpinner>(R.id.spinner_ascending_new_tv).setAdapter(adapter)

        if (ID != null) {
            loadDataDetails(ID!!)
        }

        // Done, Search, or an Enter key-down without Shift closes the keyboard and searches for
        // the typed number; text that is not a number ends in the toast from the catch block.
        // afterTextChanged has already searched on the same edit, so this sends a second query for
        // the same number.
        ed_episode_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                event != null &&
                event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                if (event == null || !event.isShiftPressed) {
                    // the user is done typing.

                    val inputManager = v.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(
                        v.windowToken, 0
                    )
                    if (ed_episode_search.text != null) {
                        if (ed_episode_search.text!!.isNotEmpty()) {
                            try {
                                searchForEpisode(ed_episode_search.text.toString().toInt())
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this,
                                    "حدث خطأ يرجى المحاولة مرة اخرى",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                    }
                    return@setOnEditorActionListener true // consume.


                }
            }
            false // pass on to other listeners.
        }

        // Hides the search box unless Common.MOVIES holds exactly the string Movies.
        if (Common.MOVIES != "Movies") {
            ed_episode_search_InputText.visibility = View.GONE
        }

    }

    /**
     * Registers the load-more scroll listener each time the activity starts, replacing any earlier
     * listener, and asks the view model for a watch-status entry.
     */
    override fun onStart() {
        super.onStart()

        val scrollBounds = Rect()
        nestedScrollView_new_tv.getHitRect(scrollBounds)

        nestedScrollView_new_tv.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->

            if (v.getChildAt(v.childCount - 1) != null) {
                // Fires only on downward scrolls that reach the bottom. With a 3000-pixel child
                // and a 1200-pixel viewport, scrollY must be at least 1800 and greater than
                // oldScrollY.
                if ((scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight)) &&
                    scrollY > oldScrollY
                ) {
                    val visibleItemCount = linearLayoutManager.childCount
                    val totalItemCount = linearLayoutManager.itemCount
                    val pastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()

                    if (!isLoading)
                        // Loads more only once the last adapter position is laid out. For example,
                        // first visible position 5 plus 10 visible children reaches a total of 15.
                        if (visibleItemCount + pastVisibleItem >= totalItemCount) {
                            isLoading = true
                            progress_load_more_new_tv.visibility = View.VISIBLE
                            loadNextEpisode()
                        }
                }
            }
        })

        // Any exception from the view model call is swallowed, and exists keeps its previous
        // value.
        try {
            exists = model.checkWatched(idMyList)

        } catch (e: Exception) {
        }


    }

    /**
     * Shown wherever an action needs a signed-in user; the dialog's button closes it and opens
     * LoginActivity.
     */
    private fun showDialogLogin(face: Typeface) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogLayout: View =
            LayoutInflater.from(this).inflate(R.layout.login_alert_dialog, null)
        val textLogin: TextView = dialogLayout.findViewById(R.id.text_login_dialog)
        val btnLogin: Button = dialogLayout.findViewById(R.id.btn_login_dialog)

        textLogin.typeface = face
        btnLogin.typeface = face

        builder.setView(dialogLayout)
        val alertDialog: AlertDialog = builder.create()
        // A transparent window background lets the inflated layout supply its own shape.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        btnLogin.setOnClickListener {
            alertDialog.dismiss()
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
        }

    }

    /**
     * Needs the loaded title for its name and image. The long link carries the title id, the
     * package name, a title, a description and an image URL, with the name and image
     * percent-encoded by Uri.encode.
     */
    private fun createDynamicLink() {

        if (details.isEmpty()) return
        val dynamicLink =
            "https://share-link.example/?link=" + "https://www.example.com/" + "?id=" + ID.toString() + "+3" +
                    "&apn=" + packageName + "&st=" + Uri.encode(details[0].name) +
                    "&sd=Watch now on Anime fire" + "&si=" + Uri.encode(details[0].image)

        val link = Uri.parse(dynamicLink)

        // Shortening the link is asynchronous. Only on success does the share chooser open, with
        // the title name, a line of text and the short link; on failure the user gets a toast and
        // nothing is shared.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(link)
            .buildShortDynamicLink()
            .addOnSuccessListener { shortDynamicLink ->

                val shortLink = shortDynamicLink.shortLink
                val previewLink = shortDynamicLink.previewLink

                Log.d("createDynamicLink", shortLink.toString())
                Log.d("createDynamicLink2", previewLink.toString())


                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(
                        Intent.EXTRA_TEXT,
                        details[0].name.toString() + " \n" + "شاهد الانمي الآن على انمي فاير" + "\n" + shortLink.toString()
                    )
                    type = "text/plain"
                }

                val shareIntent = Intent.createChooser(sendIntent, "مشاركة بـ")
                startActivity(shareIntent)

            }.addOnFailureListener {
                Log.d("createDynamicLink", "error")
                Toast.makeText(this, "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT)
                    .show()
            }
    }

    /**
     * Removal is optimistic. The ic_favorite icon and the snackbar appear before the delete,
     * isFavorite flips only on success, and a failed delete restores ic_favorite_white.
     */
    private fun deleteFromMyList(v: View) {
        fab_add.setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
        Snackbar.make(v, "تمت الإزالة من المفضلة ", Snackbar.LENGTH_SHORT)
            .setAction("Action", null).show()

        // Favourites live at MyList/MyList/{uid}/{idMyList}. The non-null assertion on currentUser
        // relies on the FAB handler having checked sign-in first.
        db.collection("MyList").document("MyList").collection(auth.currentUser!!.uid)
            .document(idMyList).delete().addOnCompleteListener {
                if (it.isSuccessful) {
                    isFavorite = false
                    fab_add.setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
                } else {
                    Snackbar.make(v, "لم تتم الإزالة من المفضلة ", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show()

                    fab_add.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_favorite_white, null
                        )
                    )
                }
            }
    }

    /**
     * Builds a MyList record from details[0] and writes it with the same optimistic icon swap as
     * deleteFromMyList, in the opposite direction.
     */
    private fun addToMyList(v: View) {


        // Because of this try block, an empty details list, a null ID or an ID that is not numeric
        // aborts silently, before any icon change or write.
        try {
            val currentTime = Calendar.getInstance().time
            val detailsSave = details[0]

            // imageEP is set by setData; before that, calling toString on null stores the text
            // null.
            val saveToMyList = MyList(
                ID!!.toInt(),
                idMyList,
                imageEP.toString(),
                detailsSave.name,
                "t",
                currentTime,
                detailsSave.v2,
                detailsSave.animeType,
                detailsSave.type
            )

            fab_add.setImageDrawable(resources.getDrawable(R.drawable.ic_favorite_white, null))
            Snackbar.make(v, "تمت الإضافة الى المفضلة ", Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show()

            db.collection("MyList").document("MyList").collection(auth.currentUser!!.uid)
                .document(idMyList).set(saveToMyList).addOnCompleteListener {
                    if (it.isSuccessful) {
                        isFavorite = true
                        fab_add.setImageDrawable(
                            resources.getDrawable(
                                R.drawable.ic_favorite_white, null
                            )
                        )
                    } else {
                        Snackbar.make(v, "لم تتم الإضافة ! حاول مرة اخرى", Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show()

                        fab_add.setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
                    }
                }
        } catch (e: Exception) {

        }
    }

    private fun sendProblem(message: String, dialog: AlertDialog, progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
        var email: String?

        if (auth.currentUser != null) {
            email = auth.currentUser!!.email
        } else {

            email = "null"
        }

        val report = Report(ID.toString(), message, details.getOrNull(0)?.name.toString(), email.toString())
        db.collection(
            "Reports"
        ).document()
            .set(
                report
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "تم الارسال بنجاح", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        this,
                        "خطأ في الارسال حاول مرة اخرى !",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }


    }

    /**
     * The content frames stay invisible until the document arrives. A missing or unmappable
     * document lands in the catch, which hides the progress frame and shows a toast; a failed read
     * shows the exception message instead.
     */
    private fun loadDataDetails(id: String) {

        frameLayout_Watch_tv.visibility = View.INVISIBLE
        linear_layout_t_new_tv.visibility = View.INVISIBLE


        db.collection(tvShow).document(id).get().addOnSuccessListener { documentSnapshot ->
            try {
                frameLayout_Watch_tv.visibility = View.VISIBLE
                linear_layout_t_new_tv.visibility = View.VISIBLE

                details.add(
                    documentSnapshot.toObject(
                        ItemDetails::class.java
                    )!!
                )

                setData(details[0])
            } catch (e: Exception) {
                frameLayout_progress_new_tv.visibility = View.GONE
                Toast.makeText(this, "خطأ ! حاول مرة اخرى", Toast.LENGTH_SHORT).show()
            }

        }.addOnFailureListener {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }
        // Both checks start alongside the details fetch rather than after it, and only for a
        // signed-in user, since both read under the uid.
        if (auth.currentUser != null){
            checkMyList()
            checkMyWatched()
        }
    }

    /**
     * Any exception here leaves the remaining views unfilled and the episode list unloaded,
     * because loadEpisode is the last step.
     */
    private fun setData(itemDetails: ItemDetails) {
        try {
            Glide.with(this)
                .load(itemDetails.image)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .into(imageWatch)
            imageEP = itemDetails.image
            textName.text = itemDetails.name
            textType.text = itemDetails.type
            textYear.text = itemDetails.year
            textLength.text = itemDetails.length
            textStory.text = itemDetails.story
            textQuality.text = itemDetails.quality
            textAnimeType.text = itemDetails.animeType
            textCountEp.text = itemDetails.countEpisode
            // The status is wrapped in square brackets, so a status of Ongoing is shown as
            // [Ongoing].
            textStatus.text = "[" + itemDetails.status + "]"
            text_ageGroup_new_tv.text = itemDetails.ageGroup
            // An empty season or studios string hides its view instead of showing a blank line.
            if (itemDetails.season != "")
                textseason.text = itemDetails.season
            else
                textseason.visibility = View.GONE
            // A rate of exactly 0.0 is shown as N/A; any other value, such as 8.5, is shown as it
            // is.
            if (itemDetails.rate == 0.0)
                textRate.text = "N/A"
            else
                textRate.text = itemDetails.rate.toString()

            if (itemDetails.studios != "") {
                text_studios_new_tv.text = "إنتاج: " + itemDetails.studios
            } else {
                text_studios_new_tv.visibility = View.GONE
            }
            if (!itemDetails.related) {
                btn_related.visibility = View.GONE
            }
            // The note view is revealed only when animeNote is not the literal text null.
            if (itemDetails.animeNote != "null") {
                text_anime_note_new_tv.text = itemDetails.animeNote
                text_anime_note_new_tv.visibility = View.VISIBLE
            }

            NAME_ANIME = itemDetails.name
            frameLayout_progress_new_tv.visibility = View.GONE
            // Episodes are requested only after the header is filled, so the first page depends on
            // a successful details load.
            loadEpisode()

        } catch (e: Exception) {
        }
    }

    /**
     * Sets isFavorite and the FAB icon according to whether the favourite document exists; a
     * failed read changes neither.
     */
    private fun checkMyList() {

        db.collection("MyList").document("MyList").collection(
            auth.currentUser!!.uid
        ).document(idMyList).get().addOnSuccessListener {
            if (it.exists()) {
                isFavorite = true
                fab_add.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.ic_favorite_white, null
                    )
                )
            } else {
                isFavorite = false
                fab_add.setImageDrawable(resources.getDrawable(R.drawable.ic_favorite, null))
            }
        }
    }

    /**
     * Writes the full Watched record to MyList/MyListV2/{uid}/{idMyList} with all three current
     * flags, so each chip tap replaces the whole document rather than one field. Returns without
     * writing if the title has not loaded yet.
     */
    private fun saveWatchedMyList() {
        val detailsSave = details.getOrNull(0) ?: return
        val currentTime = Calendar.getInstance().time

        val saveToMyList = Watched(
            ID!!.toInt(),
            detailsSave.name,
            detailsSave.image,
            detailsSave.idType,
            true,
            detailsSave.animeType,
            detailsSave.type,
            watchingNow,
            WLWI,
            watchedDone,
            currentTime

        )

        db.collection("MyList").document("MyListV2").collection(auth.currentUser!!.uid)
            .document(idMyList).set(saveToMyList).addOnSuccessListener {
                Log.d(TAG, "save watched is success")
            }

    }

    /**
     * Reads the three flags back by field name. A missing field becomes the text null, which
     * toBoolean maps to false.
     */
    private fun checkMyWatched() {

        db.collection("MyList").document("MyListV2").collection(
            auth.currentUser!!.uid
        ).document(idMyList).get().addOnSuccessListener {
            if (it.exists()) {
                watchingNow = it.get("watching_now").toString().toBoolean()
                WLWI = it.get("would_like_watch_it").toString().toBoolean()
                watchedDone = it.get("watched_done").toString().toBoolean()

                checkChip(watchingNow, WLWI, watchedDone)

            }
        }
    }

    /**
     * Only switches chips on; a false flag leaves its chip in whatever state it already had.
     */
    private fun checkChip(watchingNow: Boolean, wouldLikeWatchIt: Boolean, watchedDone: Boolean) {

        if (watchingNow) {
            val chip = chipWatchingNow_new_tv
            chip.isCheckable = true
            chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
        }

        if (wouldLikeWatchIt) {
            val chip = chipLikeToWatchIt_new_tv
            chip.isCheckable = true
            chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
        }

        if (watchedDone) {
            val chip = chipDoneWatched_new_tv
            chip.isCheckable = true
            chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
        }
    }
    /**
     * Fetches the first 15 episodes of season_1, sorted by idEpisode in the direction isDescending
     * picks. It then replaces items, rebuilds the adapter and stores the last document in
     * lastVisible; an empty result only hides the progress bar and keeps the old list.
     */
    private fun loadEpisode() {
        progress_ep_new_tv.visibility = View.VISIBLE
        val task: Task<QuerySnapshot> = if (isDescending) db.collection(
                tvShow
        ).document(
ID.toString()
        ).collection("season_1").orderBy("idEpisode", Query.Direction.DESCENDING)
            .limit(15).get()
        else db.collection(tvShow).document(
                ID.toString()
        ).collection("season_1").orderBy("idEpisode", Query.Direction.ASCENDING)
                .limit(15).get()

        task.addOnSuccessListener { queryDocumentSnapshots ->

            if (queryDocumentSnapshots.size() >= 1) {
                items.clear()
                // The last document of this page becomes the cursor for the next page.
                lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]

                try {
                    for (data in queryDocumentSnapshots) {
                        val seasons: ItemSeasons = data.toObject(ItemSeasons::class.java)
                        items.add(seasons)
                    }

                    adapter = EpisodeAdapterNew(this, items)
                    progress_ep_new_tv.visibility = View.GONE
                    recyclerView.adapter = adapter
                    adapter.notifyDataSetChanged()

                } catch (e: Exception) {
                    Log.d(TAG, "error : " + e.message)
                }

            } else
                progress_ep_new_tv.visibility = View.GONE
        }
    }

    /**
     * Defers the next-page fetch by 500 ms through LoadNextNewTVEpisodesRunnable, which receives
     * this activity. Meanwhile isLoading, set by the scroll listener, stops further requests from
     * being queued.
     */
    private fun loadNextEpisode() {
        Handler().postDelayed(
            LoadNextNewTVEpisodesRunnable(
                this
            ), 500
        )
    }

    /**
     * Up finishes the activity. The report item opens a dialog whose send button requires
     * non-empty text before it calls sendProblem.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.report -> {

                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                val dialogLayout: View =
                    LayoutInflater.from(this).inflate(R.layout.layout_report, null)
                val btnSendReport: Button = dialogLayout.findViewById(R.id.btn_send_report)
                val edReport: EditText = dialogLayout.findViewById(R.id.ed_report)
                val text: TextView = dialogLayout.findViewById(R.id.text_report)
                val progressBar: ProgressBar = dialogLayout.findViewById(R.id.progress_report)


                builder.setView(dialogLayout)
                text.typeface = face
                btnSendReport.typeface = face
                val alertDialog: AlertDialog = builder.create()
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()

                btnSendReport.setOnClickListener {

                    if (edReport.text.toString().isEmpty()) {
                        Toast.makeText(this, "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
                    } else
                        sendProblem(edReport.text.toString(), alertDialog, progressBar)

                }
                true
            }
            else -> false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.details_menu, menu)
        return true
    }

    /**
     * Empty overrides required by TextWatcher; only afterTextChanged acts.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Each edit searches for the whole field as a number. Text that is not an integer is ignored
     * by the empty catch, and clearing the field reloads the default first page.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.isNotEmpty()) {
            try {
                searchForEpisode(s.toString().toInt())
            } catch (e: Exception) {
            }
        } else {
            loadEpisode()
        }
    }

    /**
     * Queries up to 10 episodes whose idEpisode is at least the given number. Firestore orders a
     * range filter by that field ascending, so typing 7 returns the first ten episodes numbered 7
     * or higher, and isDescending is set to false to match.
     */
    private fun searchForEpisode(episodeNumber: Int) {
        progress_ep_new_tv.visibility = View.VISIBLE
        val task = db.collection(Common.TV_SHOW).document(
                ID.toString()
        ).collection("season_1").whereGreaterThanOrEqualTo(
                "idEpisode",
                episodeNumber
        ).limit(10).get()

        // The list is emptied at once so the old rows disappear while the query runs.
        items.clear()
        recyclerView.adapter?.notifyDataSetChanged()

        task.addOnSuccessListener { queryDocumentSnapshots ->
            // a later keystroke started a newer search or cleared it: these results are stale
            if (ed_episode_search.text.toString().toIntOrNull() != episodeNumber) return@addOnSuccessListener

            // When nothing matches, the list stays empty and a toast is shown.
            if (queryDocumentSnapshots.size() >= 1) {
                items.clear()

                try {
                    isDescending = false
                    lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                    for (data in queryDocumentSnapshots) {
                        val episodes: ItemSeasons = data.toObject(ItemSeasons::class.java)
                        items.add(episodes)
                    }

                    adapter = EpisodeAdapterNew(
                        this,
                        items
                    )

                    progress_ep_new_tv.visibility = View.GONE
                    recyclerView.adapter = adapter
                    adapter.notifyDataSetChanged()

                } catch (e: Exception) {
                    Log.d(TAG, "error : " + e.message)
                }

            } else {
                progress_ep_new_tv.visibility = View.GONE
                Toast.makeText(this, "لا يوجد نتائج", Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener {
            progress_ep_new_tv.visibility = View.GONE
            Log.d(TAG, "error in search for episode : " + it.message)
        }


    }

}
