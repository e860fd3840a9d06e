/*
 * Shows the signed-in user's recently viewed items as a paged list read from Firestore, newest
 * first. onCreateView connects the RecyclerView to an InfiniteScrollListener. When a user is
 * signed in, it calls getFirstItems, which loads the first page of up to ten documents and builds
 * the adapter. Scrolling then calls onLoadMore, which pages onward from the lastVisible cursor and
 * appends to that same adapter, so paging relies on the first load having set both. Each paging
 * query outcome hands control back to the scroll listener through setLoaded.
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
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.LastViewsAdapter
import com.calretra.Models.LastViews
import com.calretra.R
import com.calretra.Utils.InfiniteScrollListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class LastViewsFragment : Fragment(),InfiniteScrollListener.OnLoadMoreListener {

    private val TAG = "lastViewsFragment"

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private lateinit var adapter: LastViewsAdapter
    private var infiniteScrollListener: InfiniteScrollListener? = null
    /**
     * Paging cursor: the last document of the most recent non-empty page.
     */
    private lateinit var lastVisible: DocumentSnapshot
    /**
     * True until the first adapter is built; once false, a later first-page load clears the old
     * list and notifies the adapter before refilling.
     */
    private var isNewData: Boolean = true
    private lateinit var items: MutableList<Any?>
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var textNotFound: TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_last_views, container, false)

        recyclerView = root.findViewById(R.id.recycler_view_views)
        progress = root.findViewById(R.id.progress_load_views)
        textNotFound = root.findViewById(R.id.text_not_views)

        val font = Typeface.createFromAsset(activity?.assets, "fonts/font1.ttf")
        textNotFound.typeface = font

        items = mutableListOf()
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = manager
        // The fragment itself is passed as the load-more callback, so the listener reports the end
        // of the list through onLoadMore.
        infiniteScrollListener = InfiniteScrollListener(manager, this)
        infiniteScrollListener!!.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)


        // Without a signed-in user no query runs and the list stays empty; onLoadMore also reads
        // currentUser!!.uid.
        if (auth.currentUser != null) {
            val uid = auth.currentUser!!.uid
            getFirstItems(uid)
        }

        return root
    }


    private fun getFirstItems(uid: String) {

        progress.visibility = View.VISIBLE

        // Reads MyList/LastViews/{uid}, ordered by time descending so the newest view comes first,
        // ten documents per page.
        val ref = db.collection("MyList").document("LastViews")
            .collection(uid).orderBy("time", Query.Direction.DESCENDING).limit(10)

        ref.get().addOnSuccessListener {
            if (!it.isEmpty) {

                // For example, a full page of 10 documents stores documents[9] here, so the next
                // page starts after it.
                lastVisible = it.documents[it.size() - 1]

                recyclerView.removeAllViewsInLayout()
                if (!isNewData) {
                    items.clear()
                    recyclerView.removeAllViewsInLayout()
                    adapter.notifyDataSetChanged()
                }
                items.clear()

                for (doc in it) {
                    try {

                        // A document that fails to map is logged and skipped, and the rest are
                        // still shown.
                        val views = doc.toObject(LastViews::class.java)

                        items.add(views)

                    } catch (e: Exception) {
                        Log.d(TAG, "error : ${e.message}")
                    }
                }

                try {
                    textNotFound.visibility = View.GONE
                    recyclerView.itemAnimator = DefaultItemAnimator()
                    recyclerView.layoutAnimation =
                        AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_slide_from_bottom)
                    recyclerView.scheduleLayoutAnimation()
                    progress.visibility = View.GONE
                    // activity!! throws if the fragment is detached when the result arrives; the
                    // catch then only hides the progress bar.
                    adapter = LastViewsAdapter(activity!!, items)
                    recyclerView.adapter = adapter

                    isNewData = false
                } catch (e: Exception) {
                    progress.visibility = View.GONE
                }
            } else {
                textNotFound.visibility = View.VISIBLE
                progress.visibility = View.GONE
            }
        }
            .addOnFailureListener {

                progress.visibility = View.GONE

                // Any failure shows a short toast and leaves the current list as it was.
                Toast.makeText(activity, "خطأ في التحميل حاول مرة اخرى", Toast.LENGTH_SHORT).show()

            }
    }


    override fun onLoadMore() {
        // A null placeholder is added before the query and removed on every outcome below.
        adapter.addNullData()
        // The query runs 500 ms later on the looper of the thread that called onLoadMore.
        Handler().postDelayed({
            val query = db.collection("MyList").document("LastViews")
                .collection(auth.currentUser!!.uid).orderBy("time", Query.Direction.DESCENDING)
                .startAfter(lastVisible).limit(10)
            query.get()
                .addOnSuccessListener {
                    // An empty page means there are no more views; lastVisible is kept, so a later
                    // scroll repeats the same query.
                    if (it.size() >= 1) {
                        lastVisible = it.documents[it.size() - 1]
                        adapter.removeNull()
                        // This local list shadows the field and holds only the new page, which
                        // addData appends.
                        val items =
                            mutableListOf<LastViews>()
                        for (doc in it) {
                            val views = doc.toObject(LastViews::class.java)

                            items.add(views)
                        }
                        adapter.addData(items)
                    } else {
                        adapter.removeNull()
                    }
                    // setLoaded is called on success and failure alike, so the listener hears back
                    // after every query.
                    infiniteScrollListener!!.setLoaded()
                }
                .addOnFailureListener {
                    adapter.removeNull()
                    infiniteScrollListener!!.setLoaded()
                }
        }, 500)
    }


}
