/*
 * Shows movie records from Firestore in a grid and lets the user narrow them by genre, year of
 * release or sort order. onCreateView builds the toolbar, grid and floating menu, then calls
 * getFirstItems. The category, order and year dialogs each write a key into selectedCategory (and
 * YOP for a year), clear items and call getFirstItems again, which turns that key into a query for
 * up to 30 documents and builds a fresh adapter. When the scroll listener asks for more,
 * onLoadMore posts LoadNextMoviesRunnable with this fragment, which gives it access to the
 * internal fields. isNewData stays true until a first page loads and guards uses of the unset
 * adapter.
 */
package com.calretra.ui.movies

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
import android.view.ViewGroup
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

import com.calretra.Adapters.MoviesAdapter
import com.calretra.Adapters.YOPMoviesAdapter
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.InfiniteScrollListener
import com.calretra.Utils.SpacesItemDecoration
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.jaeger.library.StatusBarUtil

import java.util.Calendar

/**
 * Implements InfiniteScrollListener.OnLoadMoreListener so that onCreateView can pass the fragment
 * itself to the scroll listener; onLoadMore at the end of the class is that callback. State lives
 * in fields shared by the dialogs and getFirstItems, declared partly here and partly in the block
 * further down.
 */
class MoviesFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {
    /**
     * Year that the "year" query in getFirstItems matches against the YOP field. The year dialog
     * sets it by parsing the tapped entry. The leading "0" entry sets it to 0 but also switches
     * selectedCategory to "all", whose query ignores this field, so a 0 doesn't reach Firestore
     * through this path.
     */
    var YOP: Int = 0
    private val TAG="moviesFragment"

    /**
     * Created in onCreateView with the grid's layout manager and this fragment as its callback
     * target; it stays null until then.
     */
    internal var infiniteScrollListener: InfiniteScrollListener? = null
    /**
     * Firestore handle used by every query in getFirstItems. FirebaseFirestore.getInstance returns
     * the instance for the default Firebase app, and it is read when the fragment is constructed,
     * before any view exists.
     */
    val db=FirebaseFirestore.getInstance()
    private lateinit var fabYOP: FloatingActionButton
    /**
     * Floating menu that holds the three action buttons; the menu is closed with animation before
     * any of their dialogs opens.
     */
    internal lateinit var fabMenu: FloatingActionMenu
    private lateinit var fabCategory: FloatingActionButton
    private lateinit var fabOrderBy: FloatingActionButton
    /**
     * Backing list for the grid. getFirstItems fills it with ItemData objects and hands it to each
     * new MoviesAdapter, and every selection handler clears it before reloading. Its element type
     * is Any?, so null entries are allowed alongside ItemData. onCreateView replaces it with a new
     * empty list whenever the view is rebuilt.
     */
    internal lateinit var items:MutableList<Any?>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated with attachToRoot false because the fragment framework attaches
        // the returned view to container itself.
        val view=inflater.inflate(R.layout.fragment_movies,container,false)
        val toolbar=view.findViewById<Toolbar>(R.id.mToolbar_movies)
        val titleToolBar=view.findViewById<TextView>(R.id.title_toolbar_movies)
        // textCategory, recyclerView, progress and textNotFound are lateinit fields declared
        // further down. They must be assigned here before getFirstItems runs at the end of the
        // setup, since it touches them on its first lines.
        textCategory=view.findViewById(R.id.textCategory)
        val coordinatorLayout=view.findViewById<CoordinatorLayout>(R.id.coordinator_layout_movies)
        recyclerView=view.findViewById(R.id.recycler_view_movies)
        progress=view.findViewById(R.id.progress_movies)
        textNotFound=view.findViewById(R.id.textNotFound_m)
        fabMenu=view.findViewById(R.id.fabMenuMovies)
        fabCategory=view.findViewById(R.id.fabCategoryMovies)
        fabOrderBy=view.findViewById(R.id.fabOrderByMovies)
        fabYOP=view.findViewById(R.id.fabYOPMovies)
        // Reset on each view creation, so a rebuilt view starts with the "all" query (name order)
        // whatever was picked before. setColorCategories then highlights the all-categories entry
        // when the genre dialog next opens.
        selectedCategory="all"
        //status bar transparent from fragment activity
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0, coordinatorLayout)
        // Resources.getColor(int, Theme) exists only from API 23, so older devices take the
        // one-argument form. Both branches set the window's status bar color after the
        // StatusBarUtil call, so this assignment is the later of the two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark, null)
        }else{
            //status bar color
            activity?.window?.statusBarColor=resources.getColor(R.color.colorPrimaryDark)
        }
        items= mutableListOf()

        // The font is loaded from the app's assets once per view creation and kept in face, which
        // the three dialogs reuse for their labels. context!! throws if the fragment is detached,
        // and createFromAsset fails if the asset path doesn't exist.
        face= Typeface.createFromAsset(context!!.assets,"fonts/font1.ttf")
        titleToolBar.typeface= face
        textNotFound.typeface= face
        textCategory.typeface= face
        // Collection name taken from Common.MOVIES; every query in getFirstItems except the
        // most-watched one starts from this collection.
        movies= Common.MOVIES

        // The null-safe let skips the action bar setup when the layout has no toolbar with that
        // id. The cast assumes the host activity is an AppCompatActivity and throws
        // ClassCastException otherwise. The empty title plus setDisplayShowTitleEnabled(false)
        // make the action bar draw no title of its own.
        toolbar?.let {
            (activity as AppCompatActivity).setSupportActionBar(it)
            //set title of activity
            it.title=""
            //set actionBar
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        }


        // Three columns in portrait and five otherwise. Orientation is read when the view is
        // created, so a rotation that rebuilds the view picks up the other count.
        if(resources.configuration.orientation== Configuration.ORIENTATION_PORTRAIT)
        linearLayoutManager=GridLayoutManager(activity,3)
        else linearLayoutManager=GridLayoutManager(activity,5)
        // Decides how many columns each grid cell spans. Movie items take one column, so a
        // portrait row holds three. The loading row takes spanCount, which is the full width in
        // either orientation (3 or 5). Any other view type takes 3, which is the whole row in
        // portrait but three of the five columns in landscape. adapter is read at layout time, and
        // the grid only lays out cells after getFirstItems has assigned the field and set it on
        // recyclerView.
        linearLayoutManager.spanSizeLookup=object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                return when(adapter.getItemViewType(position)){
                    adapter.ITEM->1
                    adapter.LOADING->linearLayoutManager.spanCount
                    else ->3
                }
            }
        }
        // The listener gets the same grid layout manager and this fragment as its
        // OnLoadMoreListener. The !! when it is added below holds because the field was just
        // assigned.
        infiniteScrollListener = InfiniteScrollListener(linearLayoutManager, this)
        // reset the loading state of the listener
        infiniteScrollListener?.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)

        // The layout manager is attached after the scroll listener is added. Both refer to the
        // same GridLayoutManager instance, whose spanSizeLookup was set above.
        recyclerView.layoutManager=linearLayoutManager
        //Set spacing on item
        recyclerView.addItemDecoration(SpacesItemDecoration(8))


        // Tapping the category label opens the genre dialog. getFirstItems disables this label
        // while a query is running and re-enables it on every outcome, so the label can't start a
        // second load mid-query.
        textCategory.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showDialogCategories()
            }
        })
        // The first load uses the "all" key set above. It is issued before the menu listeners are
        // attached, and its result is handled in the Firestore listeners inside getFirstItems.
        getFirstItems()



        //FabMenu

        fabMenu.setClosedOnTouchOutside(true)
        fabMenu.setOnClickListener(NoOpClickListener)
        // Each menu button first closes the menu with animation (close(true)) and then opens its
        // dialog. The category button opens the same dialog as tapping textCategory.
        fabCategory.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                fabMenu.close(true)
                showDialogCategories()
            }})
        fabOrderBy.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                fabMenu.close(true)
                showDialogOrderBy()
            }})

        fabYOP.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    fabMenu.close(true)
                    // Builds the choices for the year dialog as strings: "0" first, then years
                    // counting down to 1975. With a start year two above 1975, the list is "0"
                    // followed by three years ending in "1975", four entries in total. A start
                    // year below 1975 leaves just "0".
                    val years=ArrayList<String>()
                    // Common.thisYear is used as the start year when it is non-zero; a zero value
                    // falls back to the device calendar's current year.
                    var year = if (Common.thisYear!=0){
                        Common.thisYear
                    }else{
                        val c= Calendar.getInstance()
                        c.get(Calendar.YEAR)
                    }
                    // The "0" entry sits at index 0, and onItemClick in showDialogYOP treats it as
                    // no year filter by switching back to the "all" query.
                    years.add("0")
                    while (year>=1975){
                        years.add("$year")
                        year--
                    }
                    showDialogYOP(years)
                }catch (e:Exception){
                    Log.d(TAG,e.message.toString())
                }
            }})

        return view
    }


    //*******************************************Variables***********************************************************

    private var isNewData=true
    /**
     * Grid that shows items. Its adapter, item animator and layout animation are replaced by
     * getFirstItems on each successful non-empty load.
     */
    internal lateinit var recyclerView:RecyclerView
    internal lateinit var progress: ProgressBar
    /**
     * Last document of the most recent non-empty first page from getFirstItems, for example index
     * 29 when the query returns its full limit of 30. It is internal and lateinit, so reading it
     * before any non-empty load throws UninitializedPropertyAccessException.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    /**
     * Grid layout manager with 3 or 5 spans, chosen by orientation in onCreateView and shared with
     * the scroll listener.
     */
    private lateinit var linearLayoutManager: GridLayoutManager
    /**
     * Assigned only on a successful non-empty load in getFirstItems, which makes a new
     * MoviesAdapter each time. Until then it is uninitialized, which is why the empty and failure
     * paths check isNewData before calling notifyDataSetChanged.
     */
    internal lateinit var adapter:MoviesAdapter
    /**
     * Collection name read from Common.MOVIES in onCreateView.
     */
    internal lateinit var movies:String
    internal lateinit var textCategory: TextView
    private lateinit var face:Typeface
    /**
     * Key that getFirstItems maps to a query. "all", "most_watched", "most_recent", "top",
     * "oldest" and "year" have their own queries, and any other value is matched as a genre in the
     * categories array. setColorCategories uses the same keys to pick which genre label to
     * highlight, so a key has to be spelled identically in both places.
     */
    internal lateinit var selectedCategory:String
    /**
     * Shown when a query returns nothing or fails, and hidden when a load starts or returns data.
     */
    internal lateinit var textNotFound: TextView

    //*******************************************Variables***********************************************************

    private fun showDialogYOP(years:ArrayList<String>) {
        // Opens a full-screen year picker. The dialog is built from the activity, so activity!!
        // throws if the fragment is no longer attached. The window animation is set on the window
        // attributes before the content view. The transparent background replaces the default
        // dialog frame, and MATCH_PARENT in both directions makes the window fill the screen.
        val dialog=Dialog(activity!!)
        val view=LayoutInflater.from(activity).inflate(R.layout.recycler_view_years,null)
        dialog.window?.attributes?.windowAnimations=R.style.CustomDialogAnimation
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val recyclerYears=view.findViewById<RecyclerView>(R.id.recycler_view_years)
        val fabCloseYears=view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close_years)
        // This local adapter shadows the fragment's adapter field for the rest of the method, so
        // the year list doesn't touch the movie grid's adapter field. YOPMoviesAdapter receives
        // the same years list that onItemClick reads by index.
        val adapter= YOPMoviesAdapter(activity!!,years)
        recyclerYears.layoutManager= LinearLayoutManager(activity,RecyclerView.VERTICAL,false)
        // setHasFixedSize(true) tells the RecyclerView that adapter content changes don't alter
        // its own size; the years list doesn't change once the dialog opens.
        recyclerYears.setHasFixedSize(true)
        recyclerYears.adapter=adapter
        dialog.show()
        fabCloseYears.setOnClickListener(DismissDialogClickListener(dialog))
        //onItemClick
        adapter.onItemClickListener(object :YOPMoviesAdapter.OnItemClickListener {
            // Handles a tap on the row at index in years. The label goes back to the fixed
            // category text because a year filter replaces any genre, YOP gets the parsed year,
            // and items is cleared and the dialog closed before the reload starts. Tapping index 0
            // ("0") reloads the full list by name. Tapping a row such as "1975" sets YOP to 1975
            // and selects the "year" query, which matches that value against the YOP field.
            override fun onItemClick(index: Int) {
                textCategory.text="التصنيفات"
                // Integer.parseInt succeeds because every entry was formatted from an Int or is
                // the literal "0". It sets YOP even for "0", where the "all" query then ignores
                // it.
                YOP=Integer.parseInt(years[index])
                items.clear()
                dialog.dismiss()
                if(years[index]=="0"){
                selectedCategory="all"
                getFirstItems()
            }else {
                    selectedCategory="year"
                    getFirstItems()
            }

            }})
    }

    /**
     * Opens the sort dialog with the same full-screen, transparent, animated window setup as the
     * year picker. Its five choices map to sort keys in getFirstItems: name ascending ("all"), YOP
     * descending, YOP ascending, rate descending, and the separate views collection ordered by
     * views. Each choice resets the genre label, because these keys replace any genre filter.
     */
    private fun showDialogOrderBy() {
        val dialog=Dialog(activity!!)
        val view=LayoutInflater.from(activity).inflate(R.layout.layout_order_by,null)
        dialog.window?.attributes?.windowAnimations=R.style.CustomDialogAnimation
        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Labels use the face typeface loaded in onCreateView. face is lateinit, so this dialog
        // can only open after the view has been created, as it does from fabOrderBy.
        view.findViewById<TextView>(R.id.tv_name_order).typeface=face
        view.findViewById<TextView>(R.id.tv_most_recent).typeface=face
        view.findViewById<TextView>(R.id.tv_oldest).typeface=face
        view.findViewById<TextView>(R.id.tv_top_rating).typeface=face
        view.findViewById<TextView>(R.id.tv_most_watched).typeface=face

        view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close_orderBy)
            .setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()

        //listener

        view.findViewById<TextView>(R.id.tv_name_order).setOnClickListener(object :View.OnClickListener{
            // Sorting by name is the same query as "all", so this option also clears any genre
            // filter chosen earlier.
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="all"
                textCategory.text="التصنيفات"
                items.clear()
                getFirstItems()
            }})
        // Sets "most_recent", which getFirstItems turns into YOP descending with a limit of 30.
        view.findViewById<TextView>(R.id.tv_most_recent).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="most_recent"
                textCategory.text="التصنيفات"
                items.clear()
                getFirstItems()
            }})
        // "oldest" becomes YOP ascending; the rest is the same reset, clear and reload sequence as
        // the other options.
        view.findViewById<TextView>(R.id.tv_oldest).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="oldest"
                textCategory.text="التصنيفات"
                items.clear()
                getFirstItems()
            }})
        // "top" becomes rate descending. items is cleared before getFirstItems, so the
        // empty-result path there notifies the adapter after items has already been emptied.
        view.findViewById<TextView>(R.id.tv_top_rating).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="top"
                textCategory.text="التصنيفات"

                items.clear()
                getFirstItems()
            }})
        // "most_watched" reads a different collection, Views/Views/<Common.moviesViews>, ordered
        // by its views field. The documents from that collection are still converted with
        // toObject(ItemData) in getFirstItems.
        view.findViewById<TextView>(R.id.tv_most_watched).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="most_watched"
                textCategory.text="التصنيفات"
                items.clear()
                getFirstItems()
            }})



    }

    /**
     * Opens the genre dialog with the same window setup as the other two dialogs and applies face
     * to the genre labels. It then shows the dialog, highlights the current selection with
     * setColorCategories and wires the tap handlers through onClickItemCategory. Both helpers take
     * the inflated view, since the genre labels live in that view and not in the fragment's
     * layout.
     */
    private fun showDialogCategories() {
        val dialog=Dialog(activity!!)
        val view=LayoutInflater.from(activity).inflate(R.layout.layout_categories,null)

        dialog.window?.attributes?.windowAnimations=R.style.CustomDialogAnimation

        dialog.setContentView(view)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


        //fonts
        view.findViewById<TextView>(R.id.all_categories).typeface=face
        view.findViewById<TextView>(R.id.tv_action).typeface=face
        view.findViewById<TextView>(R.id.tv_adventures).typeface=face
        view.findViewById<TextView>(R.id.tv_mystery).typeface=face
        view.findViewById<TextView>(R.id.tv_seinen).typeface=face
        view.findViewById<TextView>(R.id.tv_shounen).typeface=face
        view.findViewById<TextView>(R.id.tv_super_power).typeface=face
        view.findViewById<TextView>(R.id.tv_horror).typeface=face
        view.findViewById<TextView>(R.id.tv_fantasy).typeface=face
        view.findViewById<TextView>(R.id.tv_drama).typeface=face
        view.findViewById<TextView>(R.id.tv_school).typeface=face
        view.findViewById<TextView>(R.id.tv_romantic).typeface=face
        view.findViewById<TextView>(R.id.tv_comedy).typeface=face
        view.findViewById<TextView>(R.id.tv_military).typeface=face
        view.findViewById<TextView>(R.id.tv_sports).typeface=face
        view.findViewById<TextView>(R.id.tv_police).typeface=face
        view.findViewById<TextView>(R.id.tv_history).typeface=face
        view.findViewById<TextView>(R.id.tv_thriller).typeface=face
        view.findViewById<TextView>(R.id.tv_sci_fi).typeface=face
        view.findViewById<TextView>(R.id.tv_slice_of_life).typeface=face
        view.findViewById<TextView>(R.id.tv_supernatural).typeface=face
        view.findViewById<TextView>(R.id.tv_vampire).typeface=face
        view.findViewById<TextView>(R.id.tv_psychological).typeface=face
        view.findViewById<TextView>(R.id.tv_music).typeface=face
        view.findViewById<TextView>(R.id.tv_game).typeface=face
        view.findViewById<TextView>(R.id.tv_shoujo).typeface=face
        view.findViewById<TextView>(R.id.tv_ecchi).typeface=face
        view.findViewById<TextView>(R.id.tv_samurai).typeface=face
        view.findViewById<TextView>(R.id.tv_martial_arts).typeface=face
        view.findViewById<TextView>(R.id.tv_demons).typeface=face
        view.findViewById<TextView>(R.id.tv_magic).typeface=face
        view.findViewById<TextView>(R.id.tv_parody).typeface=face
        view.findViewById<TextView>(R.id.tv_harem).typeface=face


        // The close button gets a DismissDialogClickListener wrapping this dialog, the same helper
        // the other two dialogs use.
        val fabClose=view.findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_close)
        fabClose.setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()
        setColorCategories(view)
        onClickItemCategory(view,dialog)
    }

    /**
     * Attaches one handler per genre label in the dialog's view. Every handler runs the same
     * steps: dismiss, store the genre key in selectedCategory, copy the tapped label's text into
     * textCategory (the all-categories entry uses the fixed text instead), recolor the labels,
     * clear items and call getFirstItems. The key is the value the query looks for in the
     * categories array, so a document whose array lacks that exact string isn't returned.
     */
    private fun onClickItemCategory(view: View, dialog: Dialog) {
        //listener
        view.findViewById<TextView>(R.id.all_categories).setOnClickListener(object :View.OnClickListener{
            // Selects the unfiltered, name-ordered query and puts back the fixed category text.
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="all"
                textCategory.text="التصنيفات"
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        // The label's own text is shown in textCategory, while selectedCategory holds the key sent
        // to Firestore; for this entry the key is "action".
        view.findViewById<TextView>(R.id.tv_action).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="action"
                textCategory.text=view.findViewById<TextView>(R.id.tv_action).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_fantasy).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="fantasy"
                textCategory.text=view.findViewById<TextView>(R.id.tv_fantasy).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_comedy).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="comedy"
                textCategory.text=view.findViewById<TextView>(R.id.tv_comedy).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_adventures).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="adventures"
                textCategory.text=view.findViewById<TextView>(R.id.tv_adventures).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_mystery).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="mystery"
                textCategory.text=view.findViewById<TextView>(R.id.tv_mystery).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_seinen).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="seinen"
                textCategory.text=view.findViewById<TextView>(R.id.tv_seinen).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_shounen).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="shounen"
                textCategory.text=view.findViewById<TextView>(R.id.tv_shounen).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_super_power).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                // The key here is camel-cased as "superPower". setColorCategories has a branch
                // under exactly this spelling, so renaming the key means changing both places, and
                // the value sent to the query changes with it.
                selectedCategory="superPower"
                textCategory.text=view.findViewById<TextView>(R.id.tv_super_power).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_harem).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="harem"
                textCategory.text=view.findViewById<TextView>(R.id.tv_harem).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_horror).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="horror"
                textCategory.text=view.findViewById<TextView>(R.id.tv_horror).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_drama).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="drama"
                textCategory.text=view.findViewById<TextView>(R.id.tv_drama).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_school).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="school"
                textCategory.text=view.findViewById<TextView>(R.id.tv_school).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_romantic).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="romantic"
                textCategory.text=view.findViewById<TextView>(R.id.tv_romantic).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_military).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="military"
                textCategory.text=view.findViewById<TextView>(R.id.tv_military).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_sports).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="sports"
                textCategory.text=view.findViewById<TextView>(R.id.tv_sports).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_police).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="police"
                textCategory.text=view.findViewById<TextView>(R.id.tv_police).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_history).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="history"
                textCategory.text=view.findViewById<TextView>(R.id.tv_history).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_thriller).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="thriller"
                textCategory.text=view.findViewById<TextView>(R.id.tv_thriller).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_sci_fi).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Keys with underscores such as "sci_fi" are sent to whereArrayContains unchanged,
                // so a document matches only if its categories array holds that exact string.
                selectedCategory="sci_fi"
                textCategory.text=view.findViewById<TextView>(R.id.tv_sci_fi).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_slice_of_life).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="slice_of_life"
                textCategory.text=view.findViewById<TextView>(R.id.tv_slice_of_life).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_supernatural).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="supernatural"
                textCategory.text=view.findViewById<TextView>(R.id.tv_supernatural).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_vampire).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="vampire"
                textCategory.text=view.findViewById<TextView>(R.id.tv_vampire).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_psychological).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="psychological"
                textCategory.text=view.findViewById<TextView>(R.id.tv_psychological).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_music).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="music"
                textCategory.text=view.findViewById<TextView>(R.id.tv_music).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_game).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="game"
                textCategory.text=view.findViewById<TextView>(R.id.tv_game).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_shoujo).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="shoujo"
                textCategory.text=view.findViewById<TextView>(R.id.tv_shoujo).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_ecchi).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="ecchi"
                textCategory.text=view.findViewById<TextView>(R.id.tv_ecchi).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_samurai).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="samurai"
                textCategory.text=view.findViewById<TextView>(R.id.tv_samurai).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_martial_arts).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="martial_arts"
                textCategory.text=view.findViewById<TextView>(R.id.tv_martial_arts).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})

        view.findViewById<TextView>(R.id.tv_demons).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="demons"
                textCategory.text=view.findViewById<TextView>(R.id.tv_demons).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_magic).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="magic"
                textCategory.text=view.findViewById<TextView>(R.id.tv_magic).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})
        view.findViewById<TextView>(R.id.tv_parody).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
                selectedCategory="parody"
                textCategory.text=view.findViewById<TextView>(R.id.tv_parody).text
                setColorCategories(view)
                items.clear()
                getFirstItems()
            }})



    }

    /**
     * Takes the genre dialog's view, so it can only recolor labels inside that dialog. Keys that
     * have no branch below, such as the sort keys or "year", leave every label it resets in
     * WhiteCategories, with none in White. For example, after choosing "top" from the sort dialog
     * and reopening genres, no label is highlighted.
     */
    private fun setColorCategories(view:View) {
        //reset all colors, then highlight the selected category
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Same API 23 split as in onCreateView, since the two-argument getColor exists from M
            // onward. activity!! throws if the fragment has been detached when this runs.
            view.findViewById<TextView>(R.id.all_categories).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        }else view.findViewById<TextView>(R.id.all_categories).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_action).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_action).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_adventures).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_adventures).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_mystery).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_mystery).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_seinen).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_seinen).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_shounen).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_shounen).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_super_power).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_super_power).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_harem).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_harem).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_fantasy).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_fantasy).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_horror).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_horror).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_drama).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_drama).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_school).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_school).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_romantic).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_romantic).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_comedy).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_comedy).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_military).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_military).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_sports).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_sports).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_police).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_police).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_history).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_history).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_thriller).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_thriller).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_sci_fi).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_sci_fi).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_slice_of_life).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_slice_of_life).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_supernatural).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_supernatural).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_vampire).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_vampire).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_psychological).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_psychological).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_music).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_music).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_game).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_game).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_shoujo).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_shoujo).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_ecchi).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_ecchi).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_samurai).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_samurai).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_martial_arts).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_martial_arts).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_demons).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_demons).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_magic).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_magic).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            view.findViewById<TextView>(R.id.tv_parody).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories,null))
        else view.findViewById<TextView>(R.id.tv_parody).setTextColor(activity!!.resources.getColor(R.color.WhiteCategories))

        // Highlights the label matching selectedCategory in White. The string cases must match the
        // keys written in onClickItemCategory exactly. A mismatch leaves the selection
        // unhighlighted without any error, because this when has no else branch.
        when(selectedCategory){
            "supernatural"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_supernatural)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_supernatural).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "superPower"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_super_power)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_super_power).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "slice_of_life"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_slice_of_life)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_slice_of_life).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "action"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_action)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_action).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "military"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_military)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_military).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "comedy"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_comedy)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_comedy).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "demons"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_demons)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_demons).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "horror"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_horror)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_horror).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "fantasy"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_fantasy)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_fantasy).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "parody"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_parody)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_parody).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "police"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_police)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_police).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "school"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_school)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_school).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "sci_fi"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_sci_fi)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_sci_fi).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "seinen"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_seinen)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_seinen).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "shoujo"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_shoujo)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_shoujo).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "sports"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_sports)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_sports).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "romantic"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_romantic)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_romantic).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "adventures"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_adventures)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_adventures).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "all"->  {
                // The "all" key highlights the all-categories entry. This is the state after
                // onCreateView, after the name sort, and after picking "0" in the year dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.all_categories)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.all_categories).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "game"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_game)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_game).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "psychological"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_psychological)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_psychological).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "drama"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_drama)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_drama).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "ecchi"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_ecchi)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_ecchi).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "harem"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_harem)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_harem).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "magic"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_magic)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_magic).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "music"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_music)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_music).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "martial_arts"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_martial_arts)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_martial_arts).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "vampire"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_vampire)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_vampire).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "history"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_history)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_history).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "thriller"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_thriller)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_thriller).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "mystery"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_mystery)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_mystery).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "samurai"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_samurai)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_samurai).setTextColor(activity!!.resources.getColor(R.color.White))

            }
            "shounen"->  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.findViewById<TextView>(R.id.tv_shounen)
                        .setTextColor(activity!!.resources.getColor(R.color.White,null))
                else view.findViewById<TextView>(R.id.tv_shounen).setTextColor(activity!!.resources.getColor(R.color.White))

            }
        }
    }

    /**
     * Runs the first-page query for the current selectedCategory and rebuilds the grid from its
     * result. It shows the spinner, hides the not-found text and disables textCategory for the
     * duration. Each outcome (empty result, data, an exception inside the success handler, or
     * failure) re-enables the label and hides the spinner. Callers either clear items first or, in
     * onCreateView, start from a fresh list.
     */
    private fun getFirstItems() {
        progress.visibility=View.VISIBLE
        textNotFound.visibility=View.GONE
        textCategory.isEnabled=false
        val query:Query
        // Maps selectedCategory to a query capped at 30 documents. "all" orders by name;
        // "most_watched" reads Views/Views/<Common.moviesViews> ordered by views descending;
        // "most_recent" and "oldest" order by YOP down and up; "top" orders by rate descending;
        // "year" filters on YOP equal to the YOP field and orders by name. Any other value becomes
        // whereArrayContains on categories, ordered by name. For example, "drama" returns up to 30
        // documents whose categories array holds "drama", in ascending name order.
        when(selectedCategory){
            "all"->     query=db.collection(movies).orderBy("name",Query.Direction.ASCENDING).limit(30)
            "most_watched"->    query=db.collection("Views").document("Views").collection(Common.moviesViews).orderBy("views",Query.Direction.DESCENDING).limit(30)
            "most_recent"->    query=db.collection(movies).orderBy("YOP",Query.Direction.DESCENDING).limit(30)
            "top"->    query=db.collection(movies).orderBy("rate",Query.Direction.DESCENDING).limit(30)
            "oldest"->    query=db.collection(movies).orderBy("YOP",Query.Direction.ASCENDING).limit(30)
            "year"->    query=db.collection(movies).orderBy("name",Query.Direction.ASCENDING).whereEqualTo("YOP",YOP).limit(30)
            else->  query=db.collection(movies).whereArrayContains("categories",selectedCategory).orderBy("name",Query.Direction.ASCENDING).limit(30)
        }
        // get() returns a Task. The success and failure listeners are chained on it, so exactly
        // one of the two branches below handles the query's outcome.
        query.
        get().
        addOnSuccessListener(object :OnSuccessListener<QuerySnapshot>{
            // Firestore delivers this callback on the main thread, so view fields can be touched
            // directly. The QuerySnapshot parameter is nullable, and the !! turns a null into an
            // exception that the catch below handles.
            override fun onSuccess(it: QuerySnapshot?) {
                try {
                    // Empty result: the label is re-enabled and the not-found text is shown. items
                    // was already cleared by the caller. notifyDataSetChanged is called only when
                    // isNewData is false, because before the first non-empty load adapter is still
                    // uninitialized and reading it would throw.
                    if(it!!.isEmpty){
                        textCategory.isEnabled=true
                        progress.visibility=View.GONE
                        textNotFound.visibility = View.VISIBLE
                        if (!isNewData) adapter.notifyDataSetChanged()
                        return
                    }else {
                        textNotFound.visibility = View.GONE
                    }
                    // Stores the last document of this page; with 30 results it is documents[29].
                    // isEmpty was checked above, so size() is at least 1 and the index at least 0.
                    lastVisible= it.documents[it.size()-1]
                    // The list and the grid's child views are cleared here, and once more inside
                    // the !isNewData branch together with a notifyDataSetChanged on the previous
                    // adapter, before the new results are added.
                    items.clear()
                    recyclerView.removeAllViewsInLayout()
                    if (!isNewData) {
                        items.clear()
                        recyclerView.removeAllViewsInLayout()
                        adapter.notifyDataSetChanged()
                    }
                    // Each document is mapped onto ItemData with toObject. A document whose fields
                    // can't be mapped throws, which lands in the catch and leaves in items the
                    // entries added so far.
                    for (item in it) {
                        val itemData: ItemData = item.toObject(ItemData::class.java)
                        items.add(itemData)
                    }

                    // A fresh item animator and the slide-from-bottom layout animation are set on
                    // every non-empty load. scheduleLayoutAnimation makes the animation play on
                    // the next layout, which setting the new adapter below requests.
                    recyclerView.itemAnimator = DefaultItemAnimator()
                    val animation = AnimationUtils.loadLayoutAnimation(
                        activity,
                        R.anim.layout_slide_from_bottom
                    )
                    recyclerView.layoutAnimation = animation
                    recyclerView.scheduleLayoutAnimation()
                    progress.visibility = View.GONE
                    textCategory.isEnabled = true

                    // A new MoviesAdapter is built over items on each successful non-empty load,
                    // rather than notifying the old one. Assigning the field before setting it on
                    // recyclerView matters because spanSizeLookup reads adapter during the layout
                    // that follows. context!! throws if the fragment is detached by the time the
                    // query returns.
                    adapter = MoviesAdapter(context!!, items)
                    recyclerView.adapter = adapter
                    // From here on, the empty, exception and failure paths may call
                    // notifyDataSetChanged on adapter. The flag is a field that onCreateView
                    // doesn't reset, so it stays false for the rest of the fragment instance's
                    // life.
                    isNewData = false
                }catch (e:Exception){
                    // Any exception inside the success handler, such as a null snapshot or a
                    // mapping failure, ends here. The label and spinner are restored, the adapter
                    // is notified if one exists, and the message is logged under TAG. textNotFound
                    // stays hidden in this path.
                    textCategory.isEnabled=true
                    progress.visibility=View.GONE
                    if (!isNewData) adapter.notifyDataSetChanged()
                    Log.d(TAG,e.message.toString())
                }

        }
        }).
        addOnFailureListener(object :OnFailureListener{
            // A query failure reported by Firestore is shown the same way as an empty result:
            // spinner hidden, label enabled, not-found text shown, and the existing adapter
            // notified when there is one. The exception itself isn't logged.
            override fun onFailure(it: Exception) {

                textCategory.isEnabled=true
                progress.visibility=View.GONE
                textNotFound.visibility=View.VISIBLE
                if (!isNewData) adapter.notifyDataSetChanged()
            }

        })
    }


    /**
     * Callback from InfiniteScrollListener. It first calls addNullData on the current adapter,
     * then posts LoadNextMoviesRunnable, built with this fragment, to run 500 ms later. Handler()
     * with no Looper argument binds to the calling thread's Looper, here the main thread where
     * RecyclerView scroll callbacks run. adapter must already be set when this runs, since it is
     * read without the isNewData check.
     */
    override fun onLoadMore() {
        adapter.addNullData()
        // load the next items after a short delay
        Handler().postDelayed(LoadNextMoviesRunnable(this),500)

    }
}
