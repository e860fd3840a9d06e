/*
 * Shows the signed-in user's Firestore entries under MyList/MyList/<uid> whose idType is "t", ten
 * at a time, in a scrolling list. onCreateView binds the views, attaches an InfiniteScrollListener
 * that calls back into onLoadMore, and runs loadData only when a user is signed in; otherwise it
 * shows the empty layout. loadData fetches the first page, builds the adapter and stores the last
 * document as a cursor. onLoadMore needs that adapter and cursor: it appends a loading row,
 * fetches the ten documents after lastVisible, appends them and calls setLoaded again.
 */
package com.calretra.ui.myList

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.MyListAdapter
import com.calretra.Models.MyList
import com.calretra.R
import com.calretra.Utils.InfiniteScrollListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

class MyListFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var textIsEmpty: TextView
    private lateinit var linearTextEmpty: LinearLayout
    /**
     * Passed as-is to MyListAdapter in loadData, so it is the list the adapter displays.
     */
    private lateinit var items: MutableList<Any?>
    private var isNewData = true
    val db = FirebaseFirestore.getInstance()
    private var infiniteScrollListener: InfiniteScrollListener? = null
    lateinit var auth: FirebaseAuth
    lateinit var adapter: MyListAdapter
    /**
     * Paging cursor, set from the last document of every non-empty page; onLoadMore's startAfter
     * reads it, so a non-empty first page must arrive before onLoadMore runs.
     */
    lateinit var lastVisible: DocumentSnapshot
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?

    ): View {
        val root = inflater.inflate(R.layout.fragment_my_list, container, false)
        recyclerView = root.findViewById(R.id.recycler_view_my_list)
        progress = root.findViewById(R.id.progress_load_my_list)
        textIsEmpty = root.findViewById(R.id.text_not_found_favorite)
        linearTextEmpty = root.findViewById(R.id.linear_not_found_add)
        items = ArrayList()
        auth = FirebaseAuth.getInstance()
        val typeFace: Typeface =
            Typeface.createFromAsset(this.activity!!.assets, "fonts/font1.ttf")
        textIsEmpty.setTypeface(typeFace)
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        infiniteScrollListener = InfiniteScrollListener(layoutManager, this)
        // Called once here and again after each onLoadMore request finishes, whether it succeeds
        // or fails.
        infiniteScrollListener!!.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)
        // The query path includes the user's uid, so nothing is fetched without a signed-in user.
        if (auth.currentUser != null) {
            loadData()
        } else linearTextEmpty.visibility = View.VISIBLE
        return root
    }

    private fun loadData() {
        progress.visibility = View.VISIBLE
        val uid = auth.currentUser!!.uid

        db.collection("MyList")
            .document("MyList")
            .collection(uid)
            .whereEqualTo("idType", "t")
            .limit(10)
            .get()
            .addOnSuccessListener { queryDocumentSnapshots ->
                if (!queryDocumentSnapshots.isEmpty) {
                    // The last document of the page becomes the cursor; with ten results that is
                    // index 9.
                    lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                    recyclerView.removeAllViewsInLayout()
                    if (!isNewData) {
                        items.clear()
                        recyclerView.removeAllViewsInLayout()
                        adapter.notifyDataSetChanged()
                    }
                    items.clear()
                    // Documents that fail to convert are logged and skipped, so items can hold
                    // fewer entries than the query returned.
                    for (d in queryDocumentSnapshots) {
                        try {
                            val myList = d.toObject(MyList::class.java)
                            items.add(myList)
                        } catch (e: Exception) {
                            Log.d("myListFragment", "error : " + e.message)
                        }
                    }
                    try {
                        recyclerView.itemAnimator = DefaultItemAnimator()
                        val controller =
                            AnimationUtils.loadLayoutAnimation(
                                activity,
                                R.anim.layout_slide_from_bottom
                            )
                        recyclerView.layoutAnimation = controller
                        recyclerView.scheduleLayoutAnimation()
                        progress.visibility = View.GONE
                        // The adapter is first created here; onLoadMore calls methods on it and
                        // has no other source for it.
                        adapter = MyListAdapter(this.activity!!, items)
                        recyclerView.adapter = adapter
                    } catch (e: Exception) {
                        // The spinner is hidden even if the animation or adapter setup throws.
                        progress.visibility = View.GONE
                    }
                } else {
                    // A first page with no matching documents shows the empty-state layout instead
                    // of the list.
                    linearTextEmpty.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }
            }
            .addOnFailureListener {
                progress.visibility = View.GONE
                Toast.makeText(activity, "خطأ في التحميل حاول مرة اخرى", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onLoadMore() {
        // show the loading footer while the next page is fetched
        adapter.addNullData()
        // The query starts 500 ms after the loading row is added, on the looper of the thread that
        // calls onLoadMore.
        Handler().postDelayed({
            val uid = auth.currentUser!!.uid
            db
                .collection("MyList")
                .document("MyList")
                .collection(uid)
                .whereEqualTo("idType", "t")
                .startAfter(lastVisible)
                .limit(10)
                .get()
                .addOnSuccessListener { queryDocumentSnapshots: QuerySnapshot ->
                    if (queryDocumentSnapshots.size() >= 1) {
                        lastVisible =
                            queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                        // The loading row is removed before the new items are appended, so it does
                        // not stay between the old and new entries.
                        adapter.removeNull()
                        val newData: MutableList<Any> = java.util.ArrayList()
                        for (myList in queryDocumentSnapshots) {
                            val mAnime = myList.toObject(
                                MyList::class.java
                            )
                            newData.add(mAnime)
                        }
                        adapter.addData(newData)
                    } else adapter.removeNull()
                    // setLoaded runs after both success branches and after failure, so later
                    // scrolling can request another page.
                    infiniteScrollListener!!.setLoaded()
                }
                .addOnFailureListener {
                    adapter.removeNull()
                    infiniteScrollListener!!.setLoaded()
                }
        }, 500)
    }
}
