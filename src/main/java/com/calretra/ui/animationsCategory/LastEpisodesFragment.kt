/*
 * Shows a Firestore collection of episodes in a RecyclerView, newest first, ten at a time.
 * onCreateView wires up the list, swipe-to-refresh and an infinite-scroll listener, then calls
 * getFirstItems, which fills the shared items list and builds a new adapter around it. onLoadMore
 * appends the next page by starting after lastVisible, the last document loaded so far, so a first
 * page must load successfully before paging can work. refreshItems repeats the first-page load but
 * leaves the refresh spinner alone.
 */
package com.calretra.ui.animationsCategory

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calretra.AdaptersHome.EpisodeCategoryAdapter
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.InfiniteScrollListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class LastEpisodesFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {
    internal val db = FirebaseFirestore.getInstance()
    internal lateinit var dataHome: String
    private lateinit var progress: ProgressBar
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var items: MutableList<Any?>
    internal lateinit var adapter: EpisodeCategoryAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Paging cursor: the last document of the most recent page. Because it is lateinit, reading it
     * in onLoadMore before any page has loaded throws.
     */
    internal lateinit var lastVisible: DocumentSnapshot
    /**
     * Stays true until the first successful load. After that, each full reload notifies the
     * current adapter before it is replaced.
     */
    private var isNewData = true
    internal var infiniteScrollListener: InfiniteScrollListener? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_last_episodes, container, false)

        ////======= casting
        recyclerView = view.findViewById(R.id.recycler_view_category_ep)
        progress = view.findViewById(R.id.progress_category_ep)
        // Root collection name taken from Common; all three queries build their path under it.
        dataHome = Common.DATA_HOME

        items = ArrayList()

        linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        ////=========== infinite scrool
        infiniteScrollListener = InfiniteScrollListener(linearLayoutManager, this)
        infiniteScrollListener!!.setLoaded()

        recyclerView.addOnScrollListener(infiniteScrollListener!!)

        recyclerView.layoutManager = linearLayoutManager


        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutEP)
        swipeRefreshLayout.setOnRefreshListener {
            // Swipe-to-refresh reloads from the top, discarding any pages loaded by scrolling.
            getFirstItems()
        }

        getFirstItems()
        return view
    }

    private fun getFirstItems() {
        progress.visibility = View.VISIBLE
        // The list is cleared before the query runs, so a failed load leaves it empty.
        items!!.clear()

        // Reads dataHome/LastEpisode/LastEpisode ordered by idOrder from high to low. For example,
        // with idOrder values 50 down to 1, the first page holds 50..41, and onLoadMore then
        // starts after 41 and gets 40..31.
        val items_query = db.collection(dataHome).document("LastEpisode").collection("LastEpisode")
                .orderBy("idOrder", Query.Direction.DESCENDING).limit(10)


        items_query.get().addOnSuccessListener { queryDocumentSnapshots ->
            try {


                // On an empty result the index is -1 and this throws. The catch then hides the
                // progress indicators, and the list stays empty.
                lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]

                items!!.clear()
                recyclerView.removeAllViewsInLayout()
                // On reloads the old adapter is notified after the clear, before a new adapter
                // takes its place below.
                if (!isNewData) {
                    items!!.clear()
                    recyclerView.removeAllViewsInLayout()
                    adapter.notifyDataSetChanged()
                }

                for (snapshot in queryDocumentSnapshots) {
                    val movie = snapshot.toObject(ItemData::class.java)
                    items!!.add(movie)
                }


                // Define animation for RecyclerView

                recyclerView.itemAnimator = DefaultItemAnimator()

                // The slide-in layout animation is scheduled on each full load, so rows animate in
                // again after every refresh.
                val animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_slide_from_bottom)
                recyclerView.layoutAnimation = animation
                recyclerView.scheduleLayoutAnimation()
                progress.visibility = View.GONE


                // A new adapter is created on every full load around the same items list. Later
                // onLoadMore calls act on whichever adapter is current.
                adapter = EpisodeCategoryAdapter(context!!, items!!)
                recyclerView.adapter = adapter

                isNewData = false
                swipeRefreshLayout.isRefreshing = false

            } catch (e: Exception) {
                // The parse-error path clears both spinners but shows no toast; only the Firestore
                // failure listener below shows one.
                progress.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }
        }.addOnFailureListener {
            progress.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            Toast.makeText(activity, "حدث خطأ !", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Same query and rebuild as getFirstItems. Here the list is cleared only once the query
     * succeeds, and swipeRefreshLayout is never reset.
     */
    private fun refreshItems() {
        progress.visibility = View.VISIBLE

        val items_query = db.collection(dataHome).document("LastEpisode").collection("LastEpisode")
                .orderBy("idOrder", Query.Direction.DESCENDING).limit(10)

        items_query.get().addOnSuccessListener { queryDocumentSnapshots ->
            try {


                lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]

                items!!.clear()
                recyclerView.removeAllViewsInLayout()

                if (!isNewData) {
                    items!!.clear()
                    recyclerView.removeAllViewsInLayout()
                    adapter.notifyDataSetChanged()
                }


                for (snapshot in queryDocumentSnapshots) {
                    val movie = snapshot.toObject(ItemData::class.java)
                    items!!.add(movie)
                }


                // Define animation for RecyclerView

                recyclerView.itemAnimator = DefaultItemAnimator()

                val animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_slide_from_bottom)
                recyclerView.layoutAnimation = animation
                recyclerView.scheduleLayoutAnimation()


                progress.visibility = View.GONE
                adapter = EpisodeCategoryAdapter(context!!, items!!)
                recyclerView.adapter = adapter
                isNewData = false

            } catch (e: Exception) {
                progress.visibility = View.GONE
            }

        }.addOnFailureListener {
            progress.visibility = View.GONE
            Toast.makeText(activity, "حدث خطأ !", Toast.LENGTH_SHORT).show()
        }

    }


    override fun onLoadMore() {
        // Adds the adapter's null entry first, so it is showing while the next page is fetched 500
        // ms later on the main-thread Handler.
        adapter!!.addNullData()
        val handler = Handler()
        handler.postDelayed({
            val items_query = db.collection(dataHome).document("LastEpisode").collection("LastEpisode")
                    .orderBy("idOrder", Query.Direction.DESCENDING).startAfter(lastVisible).limit(10)

            items_query.get().addOnSuccessListener { queryDocumentSnapshots ->
                if (queryDocumentSnapshots.size() >= 1) {
                    lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                    adapter!!.removeNull()

                    val list = ArrayList<Any>()
                    for (snapshot in queryDocumentSnapshots) {
                        val movie = snapshot.toObject(ItemData::class.java)
                        list.add(movie)
                    }
                    adapter!!.addData(list)

                } else {
                    adapter!!.removeNull()

                }
                // Reset on success, on an empty page and on failure, so later scrolling can
                // trigger onLoadMore again.
                infiniteScrollListener!!.setLoaded()
            }.addOnFailureListener {
                adapter!!.removeNull()
                infiniteScrollListener!!.setLoaded()
            }
        }, 500)
    }
}
