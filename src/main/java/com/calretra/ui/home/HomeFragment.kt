/*
 * Builds the home screen list from Firestore. On view creation it wires pull-to-refresh, may start
 * a read of the Keys document into Common, and then loads nine queries at once. loadData and
 * refreshData both read collection names from Common and run the same nine queries. Each waits for
 * all of them through Tasks.whenAllSuccess and passes the ordered QuerySnapshot list to a new
 * MyGroupAdapter. The shared list field is cleared at the start of each load and refilled in task
 * order, so after one load index i holds the i-th query's result.
 */
package com.calretra.ui.home

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calretra.AdaptersHome.MyGroupAdapter
import com.calretra.R
import com.calretra.Utils.Common
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.jaeger.library.StatusBarUtil

class HomeFragment : Fragment() {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Results of the nine queries, in the order they are passed to whenAllSuccess; this same
     * instance is handed to every new MyGroupAdapter.
     */
    private lateinit var list: ArrayList<QuerySnapshot>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        progress = view.findViewById(R.id.progress_data_home)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Pull-to-refresh reloads through refreshData, which also stops the spinner when the
        // queries fail.
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
        // activity!! throws if the fragment is not attached when its view is created.
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0, null)
        val parent = recyclerView.parent
        // Asking the parent to focus the RecyclerView makes it the focused child of its container.
        parent.requestChildFocus(recyclerView, recyclerView)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Keeps up to 20 off-screen item views ready instead of RecyclerView's default of two, so
        // scrolling back to them does not rebind them.
        recyclerView.setItemViewCacheSize(20)
        list = ArrayList()
        // lodRef only starts an asynchronous read whose listener runs on the main thread after
        // onCreateView returns. So loadData below always uses the collection names Common already
        // holds, and names picked by lodRef only take effect for later loads such as a refresh.
        if (!Common.isLoadedRef) {
            lodRef()
        }
        loadData()
        return view
    }

    /**
     * Copies fields of the Keys/Keys document into Common. A missing field reads as null and
     * becomes the string "null", which toBoolean() turns into false.
     */
    private fun lodRef() {
        db.collection("Keys").document("Keys").get()
            .addOnSuccessListener { documentSnapshot: DocumentSnapshot ->
                try {
                    Common.APPLICATION_ID = documentSnapshot["APPLICATION_ID"].toString()
                    Common.API_KEY = documentSnapshot["API_KEY"].toString()
                    Common.INDEX = documentSnapshot["INDEX"].toString()
                    Common.NEW_DATA15 = documentSnapshot["NEW_DATA15"].toString().toBoolean()
                    Common.emulator = documentSnapshot["emulator"].toString().toBoolean()
                    Common.searchFirestore = documentSnapshot["search_firestore"].toString().toBoolean()
                    // A missing or non-numeric thisYear makes toInt() throw here; the empty catch
                    // then skips every assignment after it, so serverStopped through
                    // URL_GOOGLE_DRIVE keep their previous values.
                    Common.thisYear = documentSnapshot["thisYear"].toString().toInt()
                    Common.serverStopped = documentSnapshot["serverStopped"].toString()
                    Common.serverStopped2 = documentSnapshot["serverStopped2"].toString()
                    Common.serverStopped3 = documentSnapshot["serverStopped3"].toString()
                    Common.serverStopped4 = documentSnapshot["serverStopped4"].toString()
                    Common.serverStopped5 = documentSnapshot["serverStopped5"].toString()
                    Common.URL_GOOGLE_DRIVE = documentSnapshot["URL_GOOGLE_DRIVE"].toString()
                } catch (_: Exception) {
                }
                // Runs even when the try block stopped partway, picking a set of names from
                // whatever NEW_DATA15 now holds. For example, a missing NEW_DATA15 gives false and
                // selects the old-prefixed names.
                if (Common.NEW_DATA15) {
                    Common.DATA_HOME = "DataHome"
                    Common.MOVIES = "Movies"
                    Common.TV_SHOW = "TVShow"
                    Common.tvViews = "tv"
                    Common.moviesViews = "movies"
                } else {
                    Common.DATA_HOME = "oldDataHome"
                    Common.MOVIES = "oldMovies"
                    Common.TV_SHOW = "oldTVShow"
                    Common.tvViews = "oldTv"
                    Common.moviesViews = "oldMovies"
                }

            }
    }

    /**
     * Shows the progress bar, takes the current collection names from Common, and starts nine
     * independent queries that run in parallel. The list is rebuilt only once all nine have
     * succeeded.
     */
    private fun loadData() {
        progress.visibility = View.VISIBLE
        val collectionHome = Common.DATA_HOME
        val collectionTv = Common.TV_SHOW
        val collectionMovies = Common.MOVIES
        val viewsTv = Common.tvViews
        val viewsMovies = Common.moviesViews
        // Emptied first so that this load's results are not appended after a previous load's nine
        // entries.
        list.clear()
        val taskImage = db.collection(collectionHome)
            .document("ImageHome").collection("ImageHome").limit(1).get()
        val taskLastEpisode = db.collection(collectionHome)
            .document("LastEpisode").collection("LastEpisode")
            .orderBy("idOrder", Query.Direction.DESCENDING).limit(10).get()
        val taskNewTv = db.collection(collectionTv).whereEqualTo("allowReading", true)
            .orderBy("id", Query.Direction.DESCENDING).limit(15).get()
        val taskNewMovies = db.collection(collectionMovies).orderBy("id", Query.Direction.DESCENDING).limit(15).get()
        // View counts are read from a subcollection of Views/Views named by tvViews or
        // moviesViews, ranked by their views field.
        val taskMostViewTv = db.collection("Views").document("Views").collection(viewsTv).orderBy("views", Query.Direction.DESCENDING).limit(15).get()
        val taskMostViewMovies = db.collection("Views").document("Views").collection(viewsMovies).orderBy("views", Query.Direction.DESCENDING).limit(15).get()
        // Matches an exact status value and allowReading, then keeps the 10 highest rated. In
        // Firestore this mix of equality filters and orderBy on another field needs a composite
        // index.
        val taskTopRateOngoing = db.collection(collectionTv).whereEqualTo("status", "مستمر")
            .whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(10).get()
        val taskRateTv = db.collection(collectionTv).whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(15).get()
        val taskRateMovies = db.collection(collectionMovies).orderBy("rate", Query.Direction.DESCENDING).limit(15).get()

        // whenAllSuccess fails as a whole if any one query fails. On success it returns results in
        // this argument order: index 0 is the image, 1 the last episodes, and so on through 8 for
        // top-rated movies.
        val tasks: Task<List<QuerySnapshot>> = Tasks.whenAllSuccess(
            taskImage,
            taskLastEpisode,
            taskNewTv,
            taskNewMovies,
            taskMostViewTv,
            taskMostViewMovies,
            taskTopRateOngoing,
            taskRateTv,
            taskRateMovies
        )
        tasks
            .addOnSuccessListener { results: List<QuerySnapshot> ->
                for (result in results) {
                    list.add(result)
                }
                try {
                    // If the fragment has been detached, activity is null, so this cast or
                    // activity!! throws. The empty catch then drops the results without updating
                    // the views.
                    val controller = AnimationUtils.loadLayoutAnimation(activity as Context, R.anim.layout_alpha)
                    val adapter = MyGroupAdapter(activity!!, list)
                    recyclerView.adapter = adapter
                    recyclerView.layoutAnimation = controller
                    recyclerView.scheduleLayoutAnimation()
                    // The list is first positioned at item 6, then moved back to item 0 inside the
                    // delayed block after the data-set refresh.
                    recyclerView.scrollToPosition(6)
                    // Handler() binds to the current thread's looper, which is the main thread
                    // here because Task listeners run there by default; the block runs 500 ms
                    // later.
                    Handler().postDelayed({
                        adapter.notifyDataSetChanged()
                        progress.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        recyclerView.scrollToPosition(0)
                        swipeRefreshLayout.isRefreshing = false
                    }, 500)
                } catch (_: Exception) {
                }
            }
            .addOnFailureListener {
                // On failure only the progress bar is hidden; the refresh spinner is not reset
                // here, as it is in refreshData.
                progress.visibility = View.GONE
            }

    }

    /**
     * Runs the same nine queries in the same order as loadData. On success it shows the list at
     * once, without the 500 ms delay or the scroll to item 6. On failure it also stops the
     * pull-to-refresh spinner.
     */
    private fun refreshData() {
        progress.visibility = View.VISIBLE
        val collectionHome = Common.DATA_HOME
        val collectionTv = Common.TV_SHOW
        val collectionMovies = Common.MOVIES
        val viewsTv = Common.tvViews
        val viewsMovies = Common.moviesViews
        list.clear()
        val taskImage = db.collection(collectionHome)
            .document("ImageHome").collection("ImageHome").limit(1).get()
        val taskLastEpisode = db.collection(collectionHome)
            .document("LastEpisode").collection("LastEpisode")
            .orderBy("idOrder", Query.Direction.DESCENDING)
            .limit(10).get()
        val taskNewTv = db.collection(collectionTv).whereEqualTo("allowReading", true)
            .orderBy("id", Query.Direction.DESCENDING)
            .limit(15).get()
        val taskNewMovies = db.collection(collectionMovies).orderBy("id", Query.Direction.DESCENDING).limit(15).get()
        val taskMostViewTv = db.collection("Views")
            .document("Views").collection(viewsTv).orderBy("views", Query.Direction.DESCENDING).limit(15).get()
        val taskMostViewMovies = db.collection("Views")
            .document("Views").collection(viewsMovies).orderBy("views", Query.Direction.DESCENDING).limit(15).get()
        val taskTopRateOngoing = db.collection(collectionTv).whereEqualTo("status", "مستمر")
            .whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(10).get()
        val taskRateTv = db.collection(collectionTv).whereEqualTo("allowReading", true).orderBy("rate", Query.Direction.DESCENDING).limit(15).get()
        val taskRateMovies = db.collection(collectionMovies).orderBy("rate", Query.Direction.DESCENDING).limit(15).get()
        val tasks: Task<List<QuerySnapshot>> = Tasks.whenAllSuccess(
            taskImage,
            taskLastEpisode,
            taskNewTv,
            taskNewMovies,
            taskMostViewTv,
            taskMostViewMovies,
            taskTopRateOngoing,
            taskRateTv,
            taskRateMovies
        )
        tasks
            .addOnSuccessListener { results: List<QuerySnapshot> ->
                for (result in results) {
                    list.add(result)
                }
                try {
                    val controller = AnimationUtils.loadLayoutAnimation(activity as Context, R.anim.layout_alpha)
                    val adapter = MyGroupAdapter(activity!!, list)
                    recyclerView.adapter = adapter
                    recyclerView.layoutAnimation = controller
                    recyclerView.scheduleLayoutAnimation()
                    progress.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    swipeRefreshLayout.isRefreshing = false
                    // Called after the new adapter is attached, so rows bind from the list just
                    // filled above.
                    adapter.notifyDataSetChanged()
                } catch (_: Exception) {
                }
            }
            .addOnFailureListener {
                progress.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }
    }
}
