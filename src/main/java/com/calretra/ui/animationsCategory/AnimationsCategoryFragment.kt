/*
 * Shows a grid of Firestore documents for the category named by the "title" argument.
 * getFirstItems picks one of several fixed queries, each sorted descending and capped at 24
 * documents, and builds a fresh CategoryAdapter from the results. When scrolling reaches the end,
 * InfiniteScrollListener calls onLoadMore, which adds a loading row and posts a
 * LoadNextPageRunnable holding this fragment. NextPageSuccessListener then reads the fragment's
 * lastVisible, adapter and infiniteScrollListener, so these fields must be set by the first page
 * before any later page arrives.
 */
package com.calretra.ui.animationsCategory

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.AdaptersHome.CategoryAdapter
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.InfiniteScrollListener
import com.calretra.Utils.SpacesItemDecoration
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class AnimationsCategoryFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {

    /**
     * Becomes false after the first successful load, so any later reload also tells the existing
     * adapter its rows were cleared.
     */
    private var isNewData: Boolean = true
    internal lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    internal lateinit var progress: ProgressBar
    internal lateinit var adapter: CategoryAdapter
    internal val db = FirebaseFirestore.getInstance()
    /**
     * Last document of the newest page, replaced by each page that NextPageSuccessListener
     * receives.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    internal var category: String? = null
    internal var infiniteScrollListener: InfiniteScrollListener? = null
    /**
     * Element type is nullable so the list can back an adapter that adds null entries through
     * addNullData.
     */
    internal lateinit var items: MutableList<Any?>
    internal lateinit var tv: String
    internal lateinit var movies: String
    internal lateinit var tvViews: String
    internal lateinit var moviesViews: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_animations_category, container, false)
        recyclerView = root.findViewById(R.id.recycler_view_category)
        progress = root.findViewById(R.id.progress_category)
        // Must equal one of the titles matched in getFirstItems, or nothing is fetched.
        category = arguments?.getString("title")
        tv = Common.TV_SHOW
        movies = Common.MOVIES
        tvViews = Common.tvViews
        moviesViews = Common.moviesViews
        items = ArrayList()

        // Three columns in portrait, five in any other orientation.
        gridLayoutManager = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            GridLayoutManager(activity, 3)
        } else
            GridLayoutManager(activity, 5)

        // Items take one column; the loading row spans the full width
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the lateinit adapter, but only once there are rows, which happens after
                // the first page has assigned it.
                return when (adapter.getItemViewType(position)) {
                    adapter.ITEM -> 1
                    adapter.LOADING -> 3
                    else -> 3
                }
            }
        }
        infiniteScrollListener = InfiniteScrollListener(gridLayoutManager, this)
        // Puts the listener in the same state that NextPageSuccessListener restores after each
        // page, before scrolling can trigger onLoadMore.
        infiniteScrollListener!!.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)
        recyclerView.layoutManager = gridLayoutManager

        recyclerView.addItemDecoration(SpacesItemDecoration(8))

        getFirstItems()
        return root
    }


    /**
     * Fetches the first page, shows a progress bar until the request settles, and fills the
     * adapter from the result.
     */
    private fun getFirstItems() {

        progress.visibility = View.VISIBLE
        var qref: Query?

        when (category) {

            "أفضل الأنميات" -> qref = db.collection(tv).whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(24)

            "أفضل الأفلام" -> qref = db.collection(movies).orderBy("rate", Query.Direction.DESCENDING).limit(24)

            "آخر الأنميات المضافة" -> qref = db.collection(tv).whereEqualTo("allowReading", true).orderBy("id", Query.Direction.DESCENDING).limit(24)

            "أفضل الأنميات المستمرة" -> qref = db.collection(tv).whereEqualTo("status", "مستمر").whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(24)

            "آخر الأفلام المضافة" -> qref = db.collection(movies).orderBy("id", Query.Direction.DESCENDING).limit(24)

            "الأنميات الأكثر مشاهدة" -> qref = db.collection("Views").document("Views").collection(tvViews).orderBy("views", Query.Direction.DESCENDING).limit(24)

            "الأفلام الأكثر مشاهدة" -> qref = db.collection("Views").document("Views").collection(moviesViews).orderBy("views", Query.Direction.DESCENDING).limit(24)

            else -> qref = null
        }


        try {

            // For an unmatched title qref is null, so this throws into the empty outer catch and
            // no request is sent.
            qref!!.get()
                .addOnSuccessListener {

                    try {
                        // With 24 results this stores documents[23]. An empty result throws here,
                        // which only hides the progress bar and leaves the adapter unassigned.
                        lastVisible = it.documents[it.size() - 1]
                        items.clear()
                        recyclerView.removeAllViewsInLayout()
                        // Only on a reload is there an attached adapter that must be told its rows
                        // were cleared.
                        if (!isNewData) {
                            items.clear()
                            recyclerView.removeAllViewsInLayout()
                            adapter.notifyDataSetChanged()
                        }
                        for (document in it) {
                            // Each document is mapped onto ItemData through Firestore's
                            // field-to-property mapping.
                            val data = document.toObject(ItemData::class.java)
                            items.add(data)
                        }

                        recyclerView.setItemAnimator(DefaultItemAnimator())
                        val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_slide_from_bottom)

                        // Makes the first page animate in with the slide-from-bottom layout
                        // animation.
                        recyclerView.setLayoutAnimation(controller)
                        recyclerView.scheduleLayoutAnimation()
                        progress.visibility = View.GONE
                        // A new adapter is created on every first-page load. context!! throws if
                        // the fragment is detached, and the catch below handles that.
                        adapter = CategoryAdapter(context!!, items)

                        recyclerView.adapter = adapter
                        isNewData = false
                    } catch (ex: Exception) {
                        progress.visibility = View.GONE
                    }
                }
                .addOnFailureListener {
                    // A failed request also hides the progress bar and shows a short toast.
                    progress.visibility = View.GONE
                    Toast.makeText(activity, "حدث خطأ !", Toast.LENGTH_SHORT).show()
                }
        } catch (ex: Exception) {
        }
    }

    /**
     * Adds a loading row right away, then starts the next-page request 500 ms later on this
     * thread's Looper. NextPageSuccessListener removes the loading row whether or not more
     * documents come back.
     */
    override fun onLoadMore() {

        adapter.addNullData()

        val handler = Handler()
        handler.postDelayed(LoadNextPageRunnable(this), 500)
    }
}
