/*
 * Shows a vertical list of weekly groups read from seven day subcollections under DOE/weeks, or
 * the tvSoon text when there is nothing to show. onCreateView binds the views, applies an asset
 * font and calls loadData only when Common.MOVIES equals "Movies". Otherwise it hides the progress
 * bar and shows tvSoon straight away. loadData waits for all seven queries together and hands
 * their snapshots, in Saturday-to-Friday order, to WeeksGroupAdapter.
 */
package com.calretra.ui.datesOfEoisode

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.WeeksGroupAdapter
import com.calretra.R
import com.calretra.Utils.Common
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

class DatesOfEpisodesFragment : Fragment() {

    private lateinit var tvSoon: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    /**
     * Created when the fragment is constructed, so every loadData call uses this one Firestore
     * instance.
     */
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dates_of_episodes, container, false)

        // context!! throws if the fragment is not attached.
        val face = Typeface.createFromAsset(context!!.assets, "fonts/font1.ttf")

        tvSoon = rootView.findViewById(R.id.tv_soon)
        recyclerView = rootView.findViewById(R.id.recycler_view_DOE)
        progress = rootView.findViewById(R.id.progress_DOE)
        // Names the list as the focused child of its parent.
        recyclerView.parent.requestChildFocus(recyclerView, recyclerView)

        tvSoon.typeface = face

        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager

        if (Common.MOVIES == "Movies") {
            loadData()
        } else {
            progress.visibility = View.GONE
            tvSoon.visibility = View.VISIBLE
        }

        return rootView
    }

    private fun loadData() {
        progress.visibility = View.VISIBLE

        // All seven get() calls start at once. Their order in the whenAllSuccess call below fixes
        // the order of the snapshots.
        val saturday = db.collection("DOE").document("weeks").collection("saturday").get()
        val sunday = db.collection("DOE").document("weeks").collection("sunday").get()
        val monday = db.collection("DOE").document("weeks").collection("monday").get()
        val tuesday = db.collection("DOE").document("weeks").collection("tuesday").get()
        val wednesday = db.collection("DOE").document("weeks").collection("wednesday").get()
        val thursday = db.collection("DOE").document("weeks").collection("thursday").get()
        val friday = db.collection("DOE").document("weeks").collection("friday").get()

        // whenAllSuccess succeeds only if every query succeeds. If any one fails, the failure
        // listener runs and no partial list is shown.
        Tasks.whenAllSuccess<QuerySnapshot>(saturday, sunday, monday, tuesday, wednesday, thursday, friday).addOnSuccessListener { snapshots ->
            if (snapshots.all { it.isEmpty }) {
                // Reached only when all seven days came back empty.
                progress.visibility = View.GONE
                tvSoon.visibility = View.VISIBLE
            } else {
                val array = ArrayList<QuerySnapshot>()

                // Empty day snapshots are kept, so the adapter always receives seven entries.
                for (snapshot in snapshots) array.add(snapshot)

                // Any exception while setting the animation or the adapter only hides the progress
                // bar, leaving the list empty.
                try {
                    val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_alpha)
                    recyclerView.layoutAnimation = controller
                    recyclerView.scheduleLayoutAnimation()

                    // activity!! throws if the fragment detached before the queries finished; the
                    // catch below handles that.
                    val adapter = WeeksGroupAdapter(activity!!, array)
                    recyclerView.adapter = adapter
                    progress.visibility = View.GONE
                } catch (e: Exception) {
                    progress.visibility = View.GONE
                }
            }
        }.addOnFailureListener { e ->
            progress.visibility = View.GONE
            // On failure the progress bar is hidden and a short toast is shown; tvSoon stays
            // hidden.
            Toast.makeText(activity, "حدث خطأ في التحميل حاول مرة اخرى", Toast.LENGTH_SHORT).show()
        }
    }
}
