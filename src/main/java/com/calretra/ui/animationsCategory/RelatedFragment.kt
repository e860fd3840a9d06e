/*
 * Shows a grid of related items read from Firestore. It loads from two collections, named by
 * Common.TV_SHOW and Common.MOVIES, keeping documents whose "partsName" equals the "related"
 * argument and sorting them by "YOP". The item whose id matches the "id" argument is left out.
 * onCreateView reads the arguments, binds the views and starts the first load. Picking the
 * order-by menu item opens a dialog that sets selectedCategory and reloads into the same shared
 * items list.
 */
package com.calretra.ui.animationsCategory

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Adapters.RelatedAdapter
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.SpacesItemDecoration
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Tasks
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class RelatedFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progress:ProgressBar
    private lateinit var textNotFound:TextView
    private lateinit var adapter: RelatedAdapter
    /**
     * One Firestore instance serves both collection queries on every reload.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Filled from the arguments in onCreateView. Because of toString(), a missing argument becomes
     * the text "null", not an empty string.
     */
    private var related = ""
    private var idA = ""
    /**
     * "asc" sorts oldest first and "des" newest first; any other value also sorts descending. The
     * default "des" makes the first load newest first.
     */
    private var selectedCategory= "des"

    private lateinit var tv:String
    private lateinit var movie:String

    /**
     * Cleared and refilled on each load, then handed to a new RelatedAdapter.
     */
    private lateinit var items:MutableList<Any?>

    private lateinit var face:Typeface

    override fun onCreate(savedInstanceState: Bundle?) {

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ):View{

        val view = inflater.inflate(R.layout.fragment_related, container, false)

        try {
            related = arguments?.getString("related").toString()

            idA = arguments?.getString("id").toString()

        }catch (e:Exception){

        }

        recyclerView = view.findViewById(R.id.recycler_view_category_related)
        progress = view.findViewById(R.id.progress_category_related)
        textNotFound = view.findViewById(R.id.text_category_related)
        // The same typeface is reused by the order-by dialog, so it must be set before that dialog
        // can open.
        face = Typeface.createFromAsset(
            activity?.assets, "fonts/font1.ttf"
        )
        textNotFound.typeface = face

        tv = Common.TV_SHOW
        movie = Common.MOVIES

        items = ArrayList()

        val orientation = resources.configuration.orientation

        // Portrait uses 3 columns and landscape uses 5.
        val manager = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GridLayoutManager(activity, 3)
        } else {
            GridLayoutManager(activity, 5)
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(SpacesItemDecoration(10))

        // Must run after the views and typeface are assigned, because the load and its callbacks
        // touch them.
        getFirstItems()

        return view
    }

    /**
     * Runs both collection queries with the current selectedCategory. Once both succeed, it
     * rebuilds items and swaps in a fresh adapter. The progress bar is hidden on success, on an
     * exception while binding, and on failure.
     */
    private fun getFirstItems(){

        progress.visibility = View.VISIBLE

        // "asc" and "des" pick the sort direction; the else branch repeats the descending query.
        val tvQuery = when (selectedCategory) {
            "asc" -> {
                    db.collection(tv)
                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.ASCENDING)
                            .get()
            }
            "des" -> {
                    db.collection(tv)
                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.DESCENDING)
                            .get()
            }
            else -> {
                    db.collection(tv)

                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.DESCENDING)
                            .get()
            }
        }

        val moviesQuery = when (selectedCategory) {
            "asc" -> {
                    db.collection(movie)
                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.ASCENDING)
                            .get()
            }
            "des" -> {
                    db.collection(movie)

                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.DESCENDING)
                            .get()
            }
            else -> {
                    db.collection(movie)

                            .whereEqualTo("partsName", related)
                            .orderBy("YOP", Query.Direction.DESCENDING)
                            .get()
            }
        }

        // whenAllSuccess reports success only if both tasks succeed, and the results come in
        // argument order. All TV documents are therefore added before the movie documents. If
        // either task fails, only the failure listener runs.
        Tasks.whenAllSuccess<QuerySnapshot>(tvQuery,moviesQuery)

            .addOnSuccessListener(OnSuccessListener<List<QuerySnapshot>> { list ->

                try {
                    // Cleared again inside the callback, so a reload never appends to an earlier
                    // result.
                    items.clear()
                    for (dataShot in list){
                        for (document in dataShot){

                            val item = document.toObject(ItemData::class.java)

                            // Leave out the item that is currently being viewed
                            if (item.idType == "m"){

                                // The same prefix is on both sides, so this compares the ids as
                                // text. For example, with id 42 and idA "42", "m42" equals "m42"
                                // and the item is skipped.
                                if ("m" + item.id != "m" + idA) {
                                    items.add(item)
                                }

                            }else{

                                if ("t" + item.id != "t" + idA) {
                                    items.add(item)
                                }

                            }
                        }
                    }

                    // An empty result, including one where every match was the current item, shows
                    // the not-found text.
                    if (items.isEmpty()) {
                        textNotFound.visibility = View.VISIBLE
                    } else {
                        textNotFound.visibility = View.GONE
                    }

                    progress.visibility = View.GONE

                    adapter = RelatedAdapter(context!!, items)
                    recyclerView.adapter = adapter

                }catch (e:Exception){
                    progress.visibility = View.GONE
                }

            })

            .addOnFailureListener {
                progress.visibility = View.GONE
                Toast.makeText(activity, "حدث خطأ !", Toast.LENGTH_SHORT).show()

            }
    }

    /**
     * Opens a full-screen order picker offering only two choices: most recent and oldest.
     */
    @SuppressLint("InflateParams")
    private fun showDialogOrderBy(){

        val dialog = Dialog(activity!!)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_order_by, null as ViewGroup?)
        // The window animation is set before the content so that it applies when the dialog shows.
        if (dialog.window != null && dialog.window!!.attributes != null) {
            dialog.window!!.attributes.windowAnimations = R.style.CustomDialogAnimation
        }
        dialog.setContentView(dialogView)
        // The transparent background lets the layout's own background show across the full
        // MATCH_PARENT window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        val tvName = dialogView.findViewById<TextView>(R.id.tv_name_order)
        tvName.visibility = View.GONE
        val tvTopRated = dialogView.findViewById<TextView>(R.id.tv_top_rating)
        tvTopRated.visibility = View.GONE
        val tvMostWatched = dialogView.findViewById<TextView>(R.id.tv_most_watched)
        tvMostWatched.visibility = View.GONE

        val tvMostRecent = dialogView.findViewById<TextView>(R.id.tv_most_recent)
        tvMostRecent.typeface = face
        val tvOldest = dialogView.findViewById<TextView>(R.id.tv_oldest)
        tvOldest.typeface = face

        val fab = dialogView.findViewById<FloatingActionButton>(R.id.fab_close_orderBy)
        fab.setOnClickListener { dialog.dismiss() }

        dialog.show()

        dialogView.findViewById<TextView>(R.id.tv_most_recent).setOnClickListener {

                dialog.dismiss()

                // "des" selects the descending YOP query. Items is cleared at once, before the new
                // results arrive.
                selectedCategory = "des"
                items.clear()
                getFirstItems()
        }

        dialogView.findViewById<TextView>(R.id.tv_oldest).setOnClickListener {

                dialog.dismiss()

                // "asc" selects the ascending YOP query on the next load.
                selectedCategory = "asc"
                items.clear()
                getFirstItems()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.related_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the order-by item is handled here. Every selection is still passed to the
        // superclass for its result.
        if (item.itemId == R.id.item_orderBy){
            showDialogOrderBy()
        }

        return super.onOptionsItemSelected(item)
    }
}
