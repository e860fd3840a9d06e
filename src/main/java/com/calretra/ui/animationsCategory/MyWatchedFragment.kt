/*
 * Shows the signed-in user's entries from one of three Firestore list flags and pages through them
 * ten at a time. onCreateView reads the "document" argument into doc, sets up the RecyclerView
 * with an InfiniteScrollListener and starts getFirstItems, which builds the first page, creates
 * the adapter and records lastVisible. When the scroll listener calls onLoadMore, a placeholder
 * row is added, and 500 ms later the next page after lastVisible is appended. onLoadMore depends
 * on adapter and lastVisible, which are set only after a first load that returns at least one
 * document.
 */
package com.calretra.ui.animationsCategory

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.MyWatchedAdapter
import com.calretra.Models.Watched
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.InfiniteScrollListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

class MyWatchedFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {

    /**
     * Backing list for MyWatchedAdapter; it is created empty in onCreateView and refilled in place
     * by getFirstItems.
     */
    private lateinit var items: MutableList<Any?>
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var textNotFound: TextView
    lateinit var adapter: MyWatchedAdapter
    /**
     * Stays true until the first non-empty load; after that, a reload also clears and notifies the
     * old adapter.
     */
    private var isNewData: Boolean = true
    /**
     * Cursor for paging: the last document of the most recent non-empty page, passed to startAfter
     * in onLoadMore.
     */
    lateinit var lastVisible: DocumentSnapshot
    /**
     * Selects the list: 1 is watching_now, 2 is would_like_watch_it, 3 is watched_done; any other
     * value builds no query.
     */
    var doc = 0
    var infiniteScrollListener: InfiniteScrollListener? = null
    val db = FirebaseFirestore.getInstance()
    val auth = FirebaseAuth.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root: View = inflater.inflate(R.layout.fragment_my_watched, container, false)

        try {
            // With no arguments the !! throws, the empty catch swallows it and doc stays 0, so no
            // query is built later.
            doc = arguments?.getInt("document", 0)!!
        }catch (e: Exception) { }

        recyclerView = root.findViewById(R.id.recycler_view_myWatched)
        progress = root.findViewById(R.id.progress_myWatched)
        textNotFound = root.findViewById(R.id.text_myWatched)
        textNotFound.typeface = Typeface.createFromAsset(
            activity?.assets, "fonts/font1.ttf"
        )

        items = ArrayList()

        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager

        // The fragment is the load-more callback; setLoaded is the same call onLoadMore makes
        // after each page, here made before the listener is attached.
        infiniteScrollListener = InfiniteScrollListener(linearLayoutManager, this)
        infiniteScrollListener?.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)

        // Nothing is fetched when no user is signed in, so the list stays empty.
        if(auth?.currentUser != null) getFirstItems(auth.currentUser!!.uid)

        // Stores in the shared Common object the same flag name the query filters on.
        when(doc){
            1 -> { Common.watchedMyListType = "watching_now" }
            2 -> { Common.watchedMyListType = "would_like_watch_it" }
            3 -> { Common.watchedMyListType = "watched_done" }
        }

        return root
    }

    private fun getFirstItems(uid: String) {

        progress.visibility = View.VISIBLE

        // The list tab (doc) selects which flag the user's entries are filtered on
        val query = when(doc){
            // Each user has a subcollection named by uid under MyList/MyListV2; the query keeps
            // entries whose flag is true and takes the first 10.
            1 -> db
                .collection("MyList")
                .document("MyListV2")
                .collection(uid)
                .whereEqualTo("watching_now", true)
                .limit(10)

            2 -> db
                .collection("MyList")
                .document("MyListV2")
                .collection(uid)
                .whereEqualTo("would_like_watch_it", true)
                .limit(10)

            3 -> db
                .collection("MyList")
                .document("MyListV2")
                .collection(uid)
                .whereEqualTo("watched_done", true)
                .limit(10)

            else -> null
        }

        try {
            // For doc outside 1–3, query is null and query!! throws; the outer catch swallows it,
            // so nothing loads.
            query!!.get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(snapshots: QuerySnapshot) {
                        try {
                            if (!snapshots.isEmpty) {
                                // With a full page of 10 documents this is index 9, the start
                                // point for the next page.
                                lastVisible = snapshots.documents[snapshots.size() - 1]
                                items.clear()
                                recyclerView.removeAllViewsInLayout()
                                // Runs only on a reload after a successful first load, so the old
                                // adapter is told its data is gone before a new one replaces it.
                                if (!isNewData) {
                                    items.clear()
                                    recyclerView.removeAllViewsInLayout()
                                    adapter.notifyDataSetChanged()
                                }
                                for (document in snapshots) {
                                    val model = document.toObject(Watched::class.java)
                                    items.add(model)
                                }

                                // The slide-from-bottom layout animation is scheduled before the
                                // adapter is set, so the first rows animate in.
                                recyclerView.itemAnimator = DefaultItemAnimator()
                                val controller: LayoutAnimationController =
                                    AnimationUtils.loadLayoutAnimation(
                                        activity,
                                        R.anim.layout_slide_from_bottom
                                    )
                                recyclerView.layoutAnimation = controller
                                recyclerView.scheduleLayoutAnimation()

                                progress.visibility = View.GONE
                                // A new adapter wraps the same items list on every load; context!!
                                // needs the fragment to still be attached.
                                adapter = MyWatchedAdapter(context!!, items)
                                recyclerView.adapter = adapter

                                isNewData = false
                            }else{

                                // An empty result shows a list-specific message instead of the
                                // list.
                                when (doc){
                                    1 -> textNotFound.text = "ليس لديك أي انميات تم اضافتها الى قائمة أشاهدها حالياً"
                                    2 -> textNotFound.text = "ليس لديك أي انميات تم اضافتها الى قائمة أرغب بمشاهدتها"
                                    3 -> textNotFound.text = "ليس لديك أي انميات تم اضافتها الى قائمة تم مشاهدتها"
                                }
                                progress.visibility = View.GONE
                                textNotFound.visibility = View.VISIBLE
                            }
                        }catch (e: Exception){
                            // Errors inside the success handler are only logged.
                            Log.d("maamam", "e : ${e.message}")
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener{
                    override fun onFailure(e: Exception) {
                        // A failed first load shows a short toast and logs the message.
                        Toast.makeText(activity, "حدث خطأ !", Toast.LENGTH_SHORT).show()
                        Log.d("myWatchedF", "e : ${e.message}")
                    }
                })
        }catch (_: Exception){}
    }

    override fun onLoadMore() {
        // A placeholder row appears at once; every callback below removes it with removeNull.
        adapter.addNullData()
        // Posts the page query to run 500 ms later on the thread that created this Handler.
        Handler().postDelayed(object : Runnable {
            override fun run() {

                /**
                 * Load Data from Firebase
                 * Set limit 10
                 * Then we set lastVisible -> the next item loading will start point
                 */

                val colRef = when(doc) {
                    // Same filter as the first page, plus startAfter(lastVisible), so results
                    // begin just after the previously loaded last document.
                    1 -> db
                        .collection("MyList")
                        .document("MyListV2")
                        .collection(auth?.currentUser!!.uid)
                        .whereEqualTo("watching_now", true)
                        .startAfter(lastVisible)
                        .limit(10)

                    2 -> db
                        .collection("MyList")
                        .document("MyListV2")
                        .collection(auth?.currentUser!!.uid)
                        .whereEqualTo("would_like_watch_it", true)
                        .startAfter(lastVisible)
                        .limit(10)

                    3 -> db
                        .collection("MyList")
                        .document("MyListV2")
                        .collection(auth?.currentUser!!.uid)
                        .whereEqualTo("watched_done", true)
                        .startAfter(lastVisible)
                        .limit(10)

                    else -> null
                }

                // doc was already checked in getFirstItems, so colRef is non-null whenever a first
                // page loaded.
                colRef!!.get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(snapshots: QuerySnapshot) {

                        // A page of 1 to 10 documents moves the cursor and is appended; an empty
                        // page only drops the placeholder, which ends the list.
                        if (snapshots.size() >= 1) {

                            lastVisible = snapshots.documents[snapshots.size() - 1]
                            /**
                             * Init [item] remove null and  put data [item]
                             */
                            val items = ArrayList<Any>()
                            adapter.removeNull()
                            for (document in snapshots) {
                                val model = document.toObject(Watched::class.java)
                                items.add(model)
                            }
                            adapter.addData(items)
                        } else {
                            adapter.removeNull()
                        }
                        // Called on both branches so the listener can ask for another page on the
                        // next scroll.
                        infiniteScrollListener!!.setLoaded()
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        // A failed page removes the placeholder and resets the listener, so
                        // scrolling again retries from the same lastVisible.
                        adapter.removeNull()
                        infiniteScrollListener!!.setLoaded()
                    }
                })
            }
        }, 500)
    }

}
