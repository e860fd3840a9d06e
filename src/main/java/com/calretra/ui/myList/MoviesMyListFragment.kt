/*
 * Shows the signed-in user's saved movie entries as a vertically scrolling list that loads ten
 * Firestore documents at a time. onCreateView wires up the views and the scroll listener, then
 * loadData fetches the first page and builds a fresh adapter over items. When the list is scrolled
 * far enough, the listener calls onLoadMore, which continues the query from lastVisible and
 * appends each new page through the adapter. lastVisible is shared by both loads and is only
 * assigned once a page with documents arrives, so the first load has to succeed before paging can
 * continue.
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
import com.calretra.Adapters.MoviesMyListAdapter
import com.calretra.Models.MyList
import com.calretra.R
import com.calretra.Utils.InfiniteScrollListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class MoviesMyListFragment : Fragment(), InfiniteScrollListener.OnLoadMoreListener {

    lateinit var adapter: MoviesMyListAdapter

    private lateinit var recyclerView: RecyclerView
    private var isNewData: Boolean = true
    private var infiniteScrollListener: InfiniteScrollListener? = null
    private lateinit var items: MutableList<Any?>
    /**
     * Paging cursor: each non-empty page stores its last document here, and the next query resumes
     * with startAfter on it.
     */
    lateinit var lastVisible: DocumentSnapshot

    private lateinit var progress: ProgressBar
    private lateinit var textIsEmpty: TextView
    private lateinit var linearTextEmpty: LinearLayout

    val db = FirebaseFirestore.getInstance()
    lateinit var auth: FirebaseAuth


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_movies_my_list, container, false)
        recyclerView = root.findViewById(R.id.recycler_view_movies_my_list)
        progress = root.findViewById(R.id.progress_load_movies_my_list)
        textIsEmpty = root.findViewById(R.id.text_not_found_movies_favorite)
        linearTextEmpty = root.findViewById(R.id.linear_not_found_movies_add)
        items = ArrayList()
        auth = FirebaseAuth.getInstance()
        val typeface = Typeface.createFromAsset(requireActivity().assets, "fonts/font1.ttf")
        textIsEmpty.typeface = typeface

        val linearLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL, false
        )
        recyclerView.layoutManager = linearLayoutManager

        // setLoaded is called before the listener is attached, and again after every onLoadMore
        // outcome, so the listener is reset each time and can request another page.
        infiniteScrollListener = InfiniteScrollListener(linearLayoutManager, this)
        infiniteScrollListener!!.setLoaded()
        recyclerView.addOnScrollListener(infiniteScrollListener!!)

        // The query path needs the user's uid, so a signed-out user gets the empty-state layout
        // and no query runs.
        if (auth.currentUser != null) {
            loadData()
        } else {
            linearTextEmpty.visibility = View.VISIBLE
        }

        return root
    }

    private fun loadData() {
        progress.visibility = View.VISIBLE
        // Reads the per-user collection under MyList/MyList, keeping only documents whose idType
        // equals "m", at most 10 per page.
        db.collection("MyList")
            .document("MyList")
            .collection(auth.currentUser!!.uid).whereEqualTo("idType", "m")
            .limit(10)
            .get()
            .addOnSuccessListener {
                if (!it.isEmpty) {
                    // With a full page of 10 documents, documents[9] becomes the cursor for the
                    // next page.
                    lastVisible = it.documents[it.size() - 1]

                    recyclerView.removeAllViewsInLayout()
                    if (!isNewData) { //clear old data if have
                        items.clear()
                        recyclerView.removeAllViewsInLayout()
                        adapter.notifyDataSetChanged()
                    }
                    items.clear()
                    // A document that cannot be mapped to MyList is logged and skipped, so the
                    // first page can hold fewer than 10 entries.
                    for (s in it) {
                        try {
                            items.add(s.toObject(MyList::class.java))
                        } catch (e: Exception) {
                            Log.d("myListFragment", "error : ${e.message}")
                        }
                    }

                    //animate the list and attach the adapter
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

                        // A new adapter is built over items on every first-page load, replacing
                        // any adapter attached earlier.
                        adapter = MoviesMyListAdapter(requireActivity(), items)
                        recyclerView.adapter = adapter

                    } catch (error: Exception) {
                        progress.visibility = View.GONE
                    }
                } else {
                    // A successful query with no matching documents counts as an empty list rather
                    // than an error.
                    linearTextEmpty.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                }
            }
            .addOnFailureListener {
                // The failure path only hides the progress bar and shows a short toast; items and
                // the adapter are left as they were.
                progress.visibility = View.GONE
                Toast.makeText(activity, "خطأ في التحميل حاول مرة اخرى", Toast.LENGTH_SHORT)
                    .show()
            }

    }

    override fun onLoadMore() {
        // The placeholder row added here is taken out again with removeNull in all three outcomes
        // below: more data, no more data, and failure.
        adapter.addNullData()

        // The next-page query runs after a 500 ms delay, using the same filter and page size as
        // loadData.
        Handler().postDelayed({
            val query = db.collection("MyList")
                .document("MyList")
                .collection(auth.currentUser!!.uid).whereEqualTo("idType", "m")
                .startAfter(lastVisible)
                .limit(10)

            query.get().addOnSuccessListener {
                // An empty page means the end of the list, so only the placeholder is removed and
                // the cursor stays where it was.
                if (it.size() >= 1) {
                    lastVisible = it.documents[it.size() - 1]

                    adapter.removeNull()

                    var tempItems = ArrayList<Any>()
                    for (s in it) {
                        tempItems.add(s.toObject(MyList::class.java))
                    }
                    // New entries are appended after the existing ones rather than replacing them.
                    adapter.addData(tempItems)

                    //no more data to load
                } else {
                    adapter.removeNull()
                }

                infiniteScrollListener!!.setLoaded()
            }.addOnFailureListener {
                adapter.removeNull()
                infiniteScrollListener!!.setLoaded()
            }
        }, 500)
    }

}
