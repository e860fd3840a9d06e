/*
 * Shows a grid of TV show documents from Firestore and lets the user narrow it by genre, by status
 * or type, by a year value, or by a sort order. Every dialog choice writes a key into
 * selectedCategory (and sometimes YOP), clears items and calls getFirstItems. getFirstItems turns
 * that key into a single query capped at 30 documents, converts the results to ItemData and puts a
 * new TVShowAdapter on the RecyclerView. isNewData stays true until the first non-empty load
 * assigns the lateinit adapter, and every adapter call made on a reload or failure checks it
 * first. Scrolling goes through an InfiniteScrollListener, whose onLoadMore callback calls
 * adapter.addNullData and schedules LoadNextTVShowsRunnable two seconds later.
 */
package com.calretra.ui.tvShow

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Adapters.TVShowAdapter
import com.calretra.Adapters.YOPAdapter
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.InfiniteScrollListener
import com.calretra.Utils.SpacesItemDecoration
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.jaeger.library.StatusBarUtil

import java.util.ArrayList
import java.util.Calendar

/**
 * Fragment that owns the filter state and the grid, and receives the load-more callback from the
 * InfiniteScrollListener it creates in onCreateView.
 */
class TVShowFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {
    private val TAG = "tvShowFragment"
    internal lateinit var textCategory: TextView
    internal lateinit var textNotFound: TextView
    internal lateinit var progress: ProgressBar
    internal lateinit var recyclerView: RecyclerView
    /**
     * Key that picks the query in getFirstItems and the highlighted label in setColorCategories.
     * It is set to "all" in onCreateView and is reassigned only by dialog item clicks. Each click
     * sets it before calling getFirstItems, because the query is built from it during that call.
     */
    internal lateinit var selectedCategory: String
    /**
     * Assigned only in the success path of getFirstItems, and replaced on every non-empty load.
     * Reading it before the first assignment throws UninitializedPropertyAccessException, so the
     * reload and failure paths only touch it when isNewData is false.
     */
    internal lateinit var adapter: TVShowAdapter
    /**
     * Holds the GridLayoutManager. onCreateView gives it 3 spans in portrait and 5 otherwise, and
     * the span lookup reads its spanCount when it sizes the loading row.
     */
    private lateinit var linearLayoutManager: GridLayoutManager
    /**
     * Cursor set to the last document of each non-empty page fetched by getFirstItems. No code in
     * this class reads it. internal visibility lets other code in the same module reach it. It
     * stays uninitialized until a query returns at least one document.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    val db = FirebaseFirestore.getInstance()
    /**
     * Backing list handed to each new TVShowAdapter. Its element type allows null and Any, but
     * getFirstItems only adds ItemData objects. Callers clear it before reloading, so one filter's
     * results never mix with the next filter's results.
     */
    internal lateinit var items: MutableList<Any?>
    private lateinit var face: Typeface
    internal lateinit var fabMenu: FloatingActionMenu
    private lateinit var fabCategory: FloatingActionButton
    private lateinit var fabYOP: FloatingActionButton
    private lateinit var fabOrderBy: FloatingActionButton
    private lateinit var fabType: FloatingActionButton
    /**
     * True until the first non-empty result creates an adapter. While it is true, the empty,
     * exception and failure paths skip adapter.notifyDataSetChanged, because the lateinit adapter
     * does not exist yet.
     */
    private var isNewData = true
    /**
     * Value matched against the YOP field when selectedCategory is "year". Picking "0" in the year
     * dialog sets it to 0 and switches back to the "all" query, so a 0 here is never sent to
     * Firestore.
     */
    var YOP = 0
    /**
     * Name of the Firestore collection that every query reads, except the "most_watched" query. It
     * is copied from Common.TV_SHOW in onCreateView.
     */
    internal lateinit var tvShow: String
    /**
     * Nullable only because it is created in onCreateView. After that it is used with !! to reset
     * it and to attach it to the RecyclerView.
     */
    internal var infiniteScrollListener: InfiniteScrollListener? = null
    /**
     * Inflates the layout and binds the views, styles the status bar and the text, builds the grid
     * and its scroll listener, starts the first load, and wires the floating action menu.
     * activity!! and context!! require the fragment to be attached when this runs.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val root = inflater.inflate(R.layout.fragment_tv_show, container, false)
        val toolbar = root.findViewById<Toolbar>(R.id.mToolbar_tv)
        val textTitle = root.findViewById<TextView>(R.id.toolbar_title_tv)
        textCategory = root.findViewById(R.id.textCategory_tv)
        textNotFound = root.findViewById(R.id.textNotFound_tv)
        fabMenu = root.findViewById(R.id.fabMenu)
        fabCategory = root.findViewById(R.id.fabCategory)
        fabOrderBy = root.findViewById(R.id.fabOrderBy)
        fabYOP = root.findViewById(R.id.fabYOP)
        fabType = root.findViewById(R.id.fabType)
        val coordinatorLayout = root.findViewById<CoordinatorLayout>(R.id.coordinatorLayout_tv)
        recyclerView = root.findViewById(R.id.recycler_view_tv)
        progress = root.findViewById(R.id.progress_tv)
        // Every view creation starts from the unfiltered "all" query, whatever filter was chosen
        // before.
        selectedCategory = "all"
        // Passes alpha 0 and the coordinator layout to the status bar helper. The statusBarColor
        // writes just below run after it, so they set the final color.
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0,
            coordinatorLayout)
        // From API 23 (M), getColor takes a Theme argument, passed here as null. Older releases
        // only have the one-argument form, so the same color is set through each branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark,
                null)
        } else {
            activity?.window?.statusBarColor =
                resources.getColor(R.color.colorPrimaryDark)
        }

        // A new list for each created view. getFirstItems adds to it, and each new adapter is
        // built from it.
        items = ArrayList()

        // Loads the font from app assets. Typeface.createFromAsset throws if the asset cannot be
        // found, and nothing here catches that. The same face is reused by every dialog below.
        face = Typeface.createFromAsset(context!!.assets, "fonts/font1.ttf")
        textTitle.typeface = face
        textNotFound.typeface = face
        textCategory.typeface = face

        tvShow = Common.TV_SHOW

        // Clears the toolbar's own title and turns off its title display, so only the separate
        // textTitle view shows a heading.
        if (toolbar != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            toolbar.title = ""
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        // Portrait gives 3 columns and landscape gives 5. The span lookup below sizes rows against
        // this count, so a full-width row is 3 cells in portrait and 5 in landscape.
        linearLayoutManager =
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) GridLayoutManager(
                activity,
                3) else GridLayoutManager(activity, 5)

        // Tells the grid how many columns each adapter position takes. It reads the adapter
        // property each time it is called, so it follows the new adapter that every load installs.
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                when (adapter.getItemViewType(position)) {
                    // A normal item takes a single cell, so portrait shows 3 items per row and
                    // landscape shows 5.
                    adapter.ITEM -> 1
                    // A loading row takes the whole row, whatever the orientation. Any other view
                    // type takes 3 cells, which is a full row in portrait and part of a row in
                    // landscape.
                    adapter.LOADING -> linearLayoutManager.spanCount
                    else -> 3
                }
        }
        linearLayoutManager.spanSizeLookup = spanSizeLookup
        // Created with this fragment as the load-more listener, so its callback reaches onLoadMore
        // below.
        infiniteScrollListener = InfiniteScrollListener(linearLayoutManager, this)
        // Called once before the listener is attached to the RecyclerView.
        infiniteScrollListener!!.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)
        // The layout manager is set on the RecyclerView after the scroll listener is added.
        // getFirstItems sets the adapter later.
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(SpacesItemDecoration(8))
        // Tapping the category label opens the genre dialog. getFirstItems disables this label
        // while a query is in flight, so the dialog cannot be opened again mid-load from here.
        textCategory.setOnClickListener { showDialogCategories() }

        // Starts the first query with the "all" key. The result arrives later in a Firestore
        // callback, by which time the listeners below are attached.
        getFirstItems()
        // Lets a touch outside the expanded menu close it.
        fabMenu.setClosedOnTouchOutside(true)
        fabMenu.setOnClickListener(NoOpClickListener)
        fabCategory.setOnClickListener {
            // Each floating button closes the menu with animation before it opens its dialog, so
            // the menu is not left expanded behind the dialog.
            fabMenu.close(true)
            showDialogCategories()
        }
        fabOrderBy.setOnClickListener {
            fabMenu.close(true)
            showDialogOrderBy()
        }
        fabYOP.setOnClickListener {
            // Builds the year list and opens the dialog. Any exception thrown while doing so is
            // logged under TAG and otherwise ignored, and then no dialog appears.
            try {
                fabMenu.close(true)
                val years = ArrayList<String>()
                // Uses Common.thisYear when it is non-zero, and falls back to the device calendar
                // year when it is 0.
                val latestYear =
                    if (Common.thisYear != 0) Common.thisYear else Calendar.getInstance()
                        .get(Calendar.YEAR)
                // "0" is always index 0 of the list. The year dialog treats it as "no year
                // filter": it sets YOP to 0 and selectedCategory to "all".
                years.add("0")
                // Adds the years from latestYear down to 1975, newest first. If latestYear is
                // 1975, the list is just "0" and "1975". In general it has latestYear − 1975 + 2
                // entries.
                for (year in latestYear downTo 1975)
                    years.add(year.toString())
                showDialogYOP(years)
            } catch (e: Exception) {
                Log.d(TAG, e.message.toString())
            }
        }
        fabType.setOnClickListener {
            fabMenu.close(true)
            showDialogType()
        }
        return root
    }

    /**
     * Dialog for status and type filters. Each choice sets selectedCategory to a key that
     * getFirstItems matches exactly, resets the label, clears items and reloads.
     */
    private fun showDialogType() {
        // Requires an attached activity, because the !! throws if activity is null.
        val dialog = Dialog(activity!!)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_type_anime, null)
        // The window animation is set before the dialog is shown, so it also applies to the
        // opening animation.
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.setContentView(view)
        // A transparent background and a MATCH_PARENT window let the inflated layout fill the
        // screen, with no default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        view.findViewById<TextView>(R.id.tv_all_type).typeface = face
        view.findViewById<TextView>(R.id.tv_finished).typeface = face
        view.findViewById<TextView>(R.id.tv_live).typeface = face
        view.findViewById<TextView>(R.id.tv_tvShow).typeface = face
        view.findViewById<TextView>(R.id.tv_ova).typeface = face
        view.findViewById<TextView>(R.id.tv_ona).typeface = face
        view.findViewById<TextView>(R.id.tv_special).typeface = face

        // The close button only dismisses the dialog. selectedCategory and items stay as they
        // were.
        view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close_type_anime)
            .setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()

        // Choosing "all" here runs the same name-ordered query as the default.
        view.findViewById<TextView>(R.id.tv_all_type).setOnClickListener {
            dialog.dismiss()
            // The key is set before getFirstItems, because that method builds the query from the
            // current value.
            selectedCategory = "all"
            textCategory.text = "التصنيفات"
            // Clearing items here matters when the new query returns nothing: in that case the
            // success path only calls notifyDataSetChanged and does not clear items itself, so the
            // emptied list is what leaves the grid blank.
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_finished).setOnClickListener {
            dialog.dismiss()
            // This literal key is matched in getFirstItems and compared against the document
            // "status" field, with name order.
            selectedCategory = "مكتمل"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_live).setOnClickListener {
            dialog.dismiss()
            // This status key gets different ordering from the one above: getFirstItems sorts
            // these results by "rate" descending, not by name.
            selectedCategory = "مستمر"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_tvShow).setOnClickListener {
            dialog.dismiss()
            // "tv", "ova", "ona" and "special" each map in getFirstItems to a different literal
            // compared against the "animeType" field.
            selectedCategory = "tv"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_ova).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "ova"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_ona).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "ona"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_special).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "special"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
    }

    /**
     * Shows the list of years built by the YOP button and reloads with a year filter when a row is
     * tapped. years must contain only integer strings, because the click handler parses the tapped
     * entry.
     */
    private fun showDialogYOP(years: ArrayList<String>) {
        val dialog = Dialog(activity!!)
        val view = LayoutInflater.from(activity).inflate(R.layout.recycler_view_years, null)
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        val listYears = view.findViewById<RecyclerView>(R.id.recycler_view_years)
        val fabClose = view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close_years)

        // Requires an attached activity. YOPAdapter receives the same list that the click handler
        // indexes into.
        val yopAdapter = YOPAdapter(activity!!, years)
        listYears.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The RecyclerView's own size does not depend on its contents here, so fixed size is
        // declared.
        listYears.setHasFixedSize(true)
        listYears.adapter = yopAdapter

        dialog.show()
        // This close listener is attached after show(), and it only dismisses the dialog.
        fabClose.setOnClickListener(DismissDialogClickListener(dialog))

        // The click reports an index into years. The handler reads years[index] again for both the
        // parse and the "0" check.
        yopAdapter.onItemClickListener(object : YOPAdapter.OnItemClickListener {
            override fun onItemClick(index: Int) {
                textCategory.text = "التصنيفات"
                // Integer.parseInt accepts every entry built by the YOP button, including "0". YOP
                // is updated even for "0", so it reads 0 after that choice.
                YOP = Integer.parseInt(years[index])
                items.clear()
                dialog.dismiss()
                // Index 0 ("0") returns to the unfiltered "all" query. Any real year uses the
                // "year" query, which matches YOP and orders by name.
                if (years[index] == "0") {
                    selectedCategory = "all"
                    getFirstItems()
                } else {
                    selectedCategory = "year"
                    getFirstItems()
                }
            }
        })
    }

    /**
     * Dialog of sort orders. Each option sets a key that getFirstItems maps to an orderBy, or for
     * "most_watched" to a different collection, and then reloads.
     */
    private fun showDialogOrderBy() {
        val dialog = Dialog(activity!!)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_order_by, null)
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        view.findViewById<TextView>(R.id.tv_name_order).typeface = face
        view.findViewById<TextView>(R.id.tv_most_recent).typeface = face
        view.findViewById<TextView>(R.id.tv_oldest).typeface = face
        view.findViewById<TextView>(R.id.tv_top_rating).typeface = face
        view.findViewById<TextView>(R.id.tv_most_watched).typeface = face

        view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close_orderBy)
            .setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()

        // Ordering by name reuses the "all" key, because the default query already orders by name
        // ascending.
        view.findViewById<TextView>(R.id.tv_name_order).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "all"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        // "most_recent" and "oldest" order by the YOP field, descending and ascending
        // respectively.
        view.findViewById<TextView>(R.id.tv_most_recent).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "most_recent"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_oldest).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "oldest"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        // "top" orders by "rate" descending, over every readable document.
        view.findViewById<TextView>(R.id.tv_top_rating).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "top"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
        view.findViewById<TextView>(R.id.tv_most_watched).setOnClickListener {
            dialog.dismiss()
            // "most_watched" reads the Views collection path and not the tvShow collection, and it
            // has no allowReading filter.
            selectedCategory = "most_watched"
            textCategory.text = "التصنيفات"
            items.clear()
            getFirstItems()
        }
    }

    /**
     * Opens the genre dialog. Each opening inflates a new layout, so the highlight has to be
     * recomputed by setColorCategories from selectedCategory.
     */
    private fun showDialogCategories() {
        val dialog = Dialog(activity!!)
        // The layout is inflated with no parent, so any layout params on its root are not applied
        // until setContentView.
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.layout_categories, null)
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        view.findViewById<TextView>(R.id.all_categories).typeface = face
        view.findViewById<TextView>(R.id.tv_action).typeface = face
        view.findViewById<TextView>(R.id.tv_adventures).typeface = face
        view.findViewById<TextView>(R.id.tv_mystery).typeface = face
        view.findViewById<TextView>(R.id.tv_seinen).typeface = face
        view.findViewById<TextView>(R.id.tv_shounen).typeface = face
        view.findViewById<TextView>(R.id.tv_super_power).typeface = face
        view.findViewById<TextView>(R.id.tv_harem).typeface = face
        view.findViewById<TextView>(R.id.tv_horror).typeface = face
        view.findViewById<TextView>(R.id.tv_fantasy).typeface = face
        view.findViewById<TextView>(R.id.tv_drama).typeface = face
        view.findViewById<TextView>(R.id.tv_school).typeface = face
        view.findViewById<TextView>(R.id.tv_romantic).typeface = face
        view.findViewById<TextView>(R.id.tv_comedy).typeface = face
        view.findViewById<TextView>(R.id.tv_military).typeface = face
        view.findViewById<TextView>(R.id.tv_sports).typeface = face
        view.findViewById<TextView>(R.id.tv_police).typeface = face
        view.findViewById<TextView>(R.id.tv_history).typeface = face
        view.findViewById<TextView>(R.id.tv_thriller).typeface = face
        view.findViewById<TextView>(R.id.tv_sci_fi).typeface = face
        view.findViewById<TextView>(R.id.tv_slice_of_life).typeface = face
        view.findViewById<TextView>(R.id.tv_supernatural).typeface = face
        view.findViewById<TextView>(R.id.tv_vampire).typeface = face
        view.findViewById<TextView>(R.id.tv_psychological).typeface = face
        view.findViewById<TextView>(R.id.tv_music).typeface = face
        view.findViewById<TextView>(R.id.tv_game).typeface = face
        view.findViewById<TextView>(R.id.tv_shoujo).typeface = face
        view.findViewById<TextView>(R.id.tv_ecchi).typeface = face
        view.findViewById<TextView>(R.id.tv_samurai).typeface = face
        view.findViewById<TextView>(R.id.tv_martial_arts).typeface = face
        view.findViewById<TextView>(R.id.tv_demons).typeface = face
        view.findViewById<TextView>(R.id.tv_magic).typeface = face
        view.findViewById<TextView>(R.id.tv_parody).typeface = face

        // The close button dismisses the dialog and does not change the current filter.
        view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close)
            .setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()
        // Colors every label in this new layout to match the current selectedCategory before any
        // click.
        setColorCategories(view)
        // Click listeners are attached after show(), on the same view passed to
        // setColorCategories.
        onClickItemCategory(view, dialog)
    }

    /**
     * Attaches one listener per genre label. Each listener dismisses the dialog, stores the genre
     * key, copies the tapped label's text into textCategory (except "all", which uses the fixed
     * label), recolors, clears items and reloads. Each key falls through to the else branch of
     * getFirstItems and must equal a value in the documents' "categories" array.
     */
    private fun onClickItemCategory(rootView: View, dialog: Dialog) {
        rootView.findViewById<TextView>(R.id.all_categories).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "all"
            textCategory.text = "التصنيفات"
            // Recolors the layout of the dialog just dismissed. The next opening inflates a new
            // layout, which showDialogCategories colors itself.
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_action).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "action"
            // Shows the tapped genre's own text in the header label, so the label matches what the
            // user picked, in the layout's language.
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_action).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_fantasy).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "fantasy"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_fantasy).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_comedy).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "comedy"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_comedy).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_adventures).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "adventures"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_adventures).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_mystery).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "mystery"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_mystery).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_seinen).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "seinen"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_seinen).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_shounen).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "shounen"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_shounen).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_super_power).setOnClickListener {
            dialog.dismiss()
            // This key is camel-case, unlike the others. Since it is compared verbatim against the
            // "categories" array, the stored value must use the same spelling and case.
            selectedCategory = "superPower"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_super_power).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_harem).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "harem"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_harem).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_horror).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "horror"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_horror).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_drama).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "drama"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_drama).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_school).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "school"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_school).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_romantic).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "romantic"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_romantic).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_military).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "military"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_military).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_sports).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "sports"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_sports).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_police).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "police"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_police).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_history).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "history"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_history).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_thriller).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "thriller"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_thriller).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_sci_fi).setOnClickListener {
            dialog.dismiss()
            // Keys with underscores, such as "sci_fi", "slice_of_life" and "martial_arts", are
            // matched exactly as written here. setColorCategories checks the same spellings.
            selectedCategory = "sci_fi"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_sci_fi).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_slice_of_life).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "slice_of_life"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_slice_of_life).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_supernatural).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "supernatural"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_supernatural).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_vampire).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "vampire"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_vampire).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_psychological).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "psychological"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_psychological).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_music).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "music"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_music).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_game).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "game"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_game).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_shoujo).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "shoujo"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_shoujo).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_ecchi).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "ecchi"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_ecchi).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_samurai).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "samurai"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_samurai).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_martial_arts).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "martial_arts"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_martial_arts).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_demons).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "demons"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_demons).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_magic).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "magic"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_magic).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
        rootView.findViewById<TextView>(R.id.tv_parody).setOnClickListener {
            dialog.dismiss()
            selectedCategory = "parody"
            textCategory.text = rootView.findViewById<TextView>(R.id.tv_parody).text
            setColorCategories(rootView)
            items.clear()
            getFirstItems()
        }
    }

    /**
     * Works in two passes on one genre layout. First it gives every label the dim WhiteCategories
     * color, then it gives the label whose key equals selectedCategory the White color. Because of
     * the first pass, exactly one label ends up highlighted, whatever was highlighted before.
     */
    private fun setColorCategories(mView: View) {
        // Each label gets the same API-23 split as the status bar code: getColor with a null Theme
        // on M and later, the one-argument form before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.all_categories)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.all_categories)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_action)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_action)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_adventures)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_adventures)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_mystery)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_mystery)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_seinen)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_seinen)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_shounen)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_shounen)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_super_power)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_super_power)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_harem)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_harem)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_fantasy)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_fantasy)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_horror)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_horror)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_drama)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_drama)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_school)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_school)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_romantic)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_romantic)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_comedy)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_comedy)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_military)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_military)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_sports)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_sports)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_police)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_police)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_history)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_history)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_thriller)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_thriller)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_sci_fi)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_sci_fi)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_slice_of_life)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_slice_of_life)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_supernatural)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_supernatural)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_vampire)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_vampire)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_psychological)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_psychological)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_music)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_music)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_game)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_game)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_shoujo)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_shoujo)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_ecchi)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_ecchi)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_samurai)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_samurai)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_martial_arts)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_martial_arts)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_demons)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_demons)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_magic)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_magic)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.findViewById<TextView>(R.id.tv_parody)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,
                    null))
        } else {
            mView.findViewById<TextView>(R.id.tv_parody)
                .setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))
        }
        // Second pass, which highlights the label for the current key. Keys set by the other
        // dialogs, such as "top", "year", "tv" or the status literals, match no branch, so every
        // genre label stays dim, including "all".
        when (selectedCategory) {
            "all" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.all_categories)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.all_categories)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "action" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_action)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_action)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "adventures" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_adventures)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_adventures)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "comedy" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_comedy)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_comedy)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "demons" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_demons)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_demons)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "drama" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_drama)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_drama)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "fantasy" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_fantasy)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_fantasy)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "game" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_game)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_game)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "harem" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_harem)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_harem)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "history" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_history)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_history)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "horror" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_horror)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_horror)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "magic" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_magic)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_magic)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "martial_arts" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_martial_arts)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_martial_arts)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "military" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_military)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_military)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "music" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_music)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_music)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "mystery" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_mystery)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_mystery)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "parody" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_parody)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_parody)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "police" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_police)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_police)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "psychological" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_psychological)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_psychological)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "romantic" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_romantic)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_romantic)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "samurai" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_samurai)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_samurai)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "school" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_school)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_school)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "sci_fi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_sci_fi)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_sci_fi)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "seinen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_seinen)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_seinen)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "shoujo" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_shoujo)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_shoujo)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "slice_of_life" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_slice_of_life)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_slice_of_life)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "sports" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_sports)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_sports)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "supernatural" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_supernatural)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_supernatural)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "superPower" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_super_power)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_super_power)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "thriller" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_thriller)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_thriller)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "vampire" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_vampire)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_vampire)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "ecchi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_ecchi)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_ecchi)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
            "shounen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mView.findViewById<TextView>(R.id.tv_shounen)
                    .setTextColor(activity!!.resources.getColor(R.color.White,
                        null))
            } else {
                mView.findViewById<TextView>(R.id.tv_shounen)
                    .setTextColor(activity!!.resources.getColor(R.color.White))
            }
        }
    }

    /**
     * Runs one query for the current selectedCategory and puts its results on screen. Callers must
     * clear items first. The header label is disabled and the spinner is shown until one of the
     * three result paths (empty, data or failure) turns them back. The Firestore callbacks run
     * later, on the main thread.
     */
    private fun getFirstItems() {
        progress.visibility = VISIBLE
        // Disabling the label keeps the genre dialog from being reopened from it while this query
        // is pending. The floating action buttons are not disabled.
        textCategory.isEnabled = false
        textNotFound.visibility = GONE
        // Every branch below assigns query exactly once. All branches cap the page at 30
        // documents, and all except "most_watched" keep only documents whose allowReading field is
        // true.
        var query: Query
        // Maps the key to a filter and an order. Status and type keys add an equality on "status"
        // or "animeType". "top", "oldest" and "most_recent" change the sort. "year" adds an
        // equality on YOP using the integer value. "most_watched" reads the Views/Views document's
        // Common.tvViews subcollection, ordered by "views" descending. Any other key is treated as
        // a genre, using whereArrayContains on "categories". In Firestore, combining an equality
        // on one field with an orderBy on another needs a composite index; without one, get()
        // fails and the failure listener runs.
        when (selectedCategory) {
            "all" -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
            "مكتمل" -> query =
                db.collection(tvShow).whereEqualTo("status", "مكتمل")
                    .whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
            "مستمر" -> query =
                db.collection(tvShow).whereEqualTo("status", "مستمر")
                    .whereEqualTo("allowReading", true)
                    .orderBy("rate", Query.Direction.DESCENDING).limit(30)
            "top" -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .orderBy("rate", Query.Direction.DESCENDING).limit(30)
            "oldest" -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .orderBy("YOP", Query.Direction.ASCENDING).limit(30)
            "most_recent" -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .orderBy("YOP", Query.Direction.DESCENDING).limit(30)
            "ona" -> query =
                db.collection(tvShow).whereEqualTo("animeType", "أونا")
                    .whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
            "ova" -> query =
                db.collection(tvShow).whereEqualTo("animeType", "أوفا")
                    .whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
            "tv" -> query =
                db.collection(tvShow).whereEqualTo("animeType", "مسلسل")
                    .whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
            "year" -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .orderBy("name", Query.Direction.ASCENDING)
                    .whereEqualTo("YOP", YOP).limit(30)
            "most_watched" -> query = db.collection("Views").document("Views")
                .collection(Common.tvViews)
                .orderBy("views", Query.Direction.DESCENDING).limit(30)
            "special" -> query = db.collection(tvShow).whereEqualTo("animeType", "خاصة")
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING).limit(30)
            else -> query =
                db.collection(tvShow).whereEqualTo("allowReading", true)
                    .whereArrayContains("categories", selectedCategory)
                    .orderBy("name", Query.Direction.ASCENDING).limit(30)
        }
        // The success callback handles both an empty result and a full one. Any exception thrown
        // inside it is caught below, so a failure during conversion or adapter setup is logged and
        // does not propagate.
        query.get().addOnSuccessListener { snapshots ->
            try {
                // An empty result ends loading and shows the not-found text. items was already
                // cleared by the caller, so notifying an existing adapter blanks the grid. On the
                // very first load there is no adapter to notify.
                if (snapshots.isEmpty) {
                    textCategory.isEnabled = true
                    progress.visibility = GONE
                    textNotFound.visibility = VISIBLE
                    if (!isNewData) adapter.notifyDataSetChanged()
                } else {
                    textNotFound.visibility = GONE
                    // The last document of this page becomes the cursor. A full page of 30
                    // documents puts index 29 here.
                    lastVisible = snapshots.documents[snapshots.size() - 1]
                    // On any load after the first, the old rows are cleared and the adapter is
                    // notified before new data is added. Callers have already emptied items, so
                    // this clear normally finds nothing to remove.
                    if (!isNewData) {
                        items.clear()
                        // Removes the current child views without requesting a layout pass, before
                        // the adapter below is replaced.
                        recyclerView.removeAllViewsInLayout()
                        adapter.notifyDataSetChanged()
                    }
                    for (itemData in snapshots) {
                        // Each document is mapped to ItemData by field name. This applies to
                        // "most_watched" documents too, even though they come from a different
                        // collection. Each item is added to items in query order.
                        items.add(itemData!!.toObject(ItemData::class.java))
                    }
                    // Resets the item animator and schedules the slide-from-bottom layout
                    // animation, which plays on the next layout after the new adapter is set.
                    recyclerView.itemAnimator = DefaultItemAnimator()
                    val controller =
                        AnimationUtils.loadLayoutAnimation(activity,
                            R.anim.layout_slide_from_bottom)
                    recyclerView.layoutAnimation = controller
                    recyclerView.scheduleLayoutAnimation()

                    progress.visibility = GONE
                    textCategory.isEnabled = true
                    // A new adapter is built from items on every non-empty load. The span lookup
                    // and onLoadMore read the adapter property and so use this new one. context!!
                    // throws if the fragment has detached, and the catch below handles that.
                    adapter = TVShowAdapter(context!!, items)
                    recyclerView.adapter = adapter
                    // From here on, the empty, exception and failure paths may call
                    // notifyDataSetChanged on the adapter.
                    isNewData = false
                }
            } catch (e: Exception) {
                // Catch path: turns the label and spinner back to their idle state so the screen
                // is usable again. It does not change textNotFound, and it logs the message under
                // TAG.
                textCategory.isEnabled = true
                progress.visibility = GONE
                if (!isNewData) adapter.notifyDataSetChanged()
                Log.d(TAG, e.message.toString())
            }
        }.addOnFailureListener {
            // The query itself failed, for example with a missing index or a network error. The
            // screen shows the not-found text and notifies the adapter if one exists; items keeps
            // whatever the caller left in it, usually empty.
            textCategory.isEnabled = true
            progress.visibility = GONE
            textNotFound.visibility = VISIBLE
            if (!isNewData) adapter.notifyDataSetChanged()
        }
    }

    /**
     * Callback from the InfiniteScrollListener. It requires an adapter, so it must not fire before
     * the first non-empty load has assigned one.
     */
    override fun onLoadMore() {
        // Called on the current adapter right away, before the delayed task starts.
        adapter.addNullData()
        // Handler() with no argument binds to the calling thread's Looper, so
        // LoadNextTVShowsRunnable, given this fragment, runs on that thread after 2000 ms.
        Handler().postDelayed(LoadNextTVShowsRunnable(this), 2000)
    }
}
