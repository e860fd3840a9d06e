/*
 * Runs a search screen that shows matching titles in a three-column grid, getting them either from
 * two Firestore collections by name prefix or from an Algolia index, as the searchFirestore flag
 * decides. onCreateView wires the views, registers the fragment as text and search-action
 * listener, and builds the Algolia client and index from values cached in Common, or fetches those
 * values through getKeys. Confirming or typing at least three characters clears the shared items
 * list and starts one of the two searches. Each search's callback refills items, binds the adapter
 * and switches between the progress bar and the "nothing found" layout.
 */
package com.calretra.ui.search

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.algolia.search.saas.AlgoliaException
import com.algolia.search.saas.Client
import com.algolia.search.saas.CompletionHandler
import com.algolia.search.saas.Index
import com.algolia.search.saas.Query
import com.calretra.Adapters.SearchAdapter
import com.calretra.Models.ItemDataSearch
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.Utils.SpacesItemDecoration
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.jaeger.library.StatusBarUtil
import com.mancj.materialsearchbar.MaterialSearchBar

import java.util.Locale

import org.json.JSONObject

class SearchFragment : Fragment(), TextWatcher, MaterialSearchBar.OnSearchActionListener {

    /**
     * Picks the backend for every query; it starts true, is overwritten from Common in
     * onCreateView and again when getKeys succeeds.
     */
    private var searchFirestore = true
    private var recyclerView: RecyclerView? = null
    /**
     * The one list handed to the adapter; both search paths clear and refill it in place, so
     * notifyDataSetChanged is enough to show new results.
     */
    private var items: ArrayList<ItemDataSearch>? = null
    private lateinit var adapter: SearchAdapter

    private lateinit var progressBar: ProgressBar

    private lateinit var progressBarKeys: ProgressBar
    private lateinit var textNothing: TextView
    private lateinit var searchBar: MaterialSearchBar
    private lateinit var linearTextNothing: LinearLayout

    /**
     * Assigned only on some branches of onCreateView or later in a getKeys callback; loadData
     * reaches index inside a try block.
     */
    private lateinit var client : Client

    private lateinit var index: Index

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.search_fragment, container, false)

        val frameLayout = root.findViewById<FrameLayout>(R.id.root_layout_search)
        // Makes the status bar translucent over frameLayout before colouring it; the SDK check
        // picks the getColor overload that takes a theme on M and later.
        StatusBarUtil.setTranslucentForImageViewInFragment(activity!!, 0, frameLayout)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
        } else {
            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        }

        recyclerView = root.findViewById(R.id.recycler_view_search)
        progressBar = root.findViewById(R.id.progress_search)
        progressBarKeys = root.findViewById(R.id.progress_Keys)
        textNothing = root.findViewById(R.id.text_search_nothing)
        searchBar = root.findViewById(R.id.searchBar)
        linearTextNothing = root.findViewById(R.id.linear_text_nothing)

        // Applied below to both the empty-result text and the search bar placeholder.
        val typeface = Typeface.createFromAsset(context!!.assets, "fonts/font1.ttf")

        items = ArrayList()
        adapter = SearchAdapter(context!!,items!!)
        recyclerView!!.layoutManager = GridLayoutManager(activity, 3)
        val itemDecoration = SpacesItemDecoration(8)
        recyclerView!!.addItemDecoration(itemDecoration)
        recyclerView!!.setHasFixedSize(true)
        textNothing.typeface = typeface
        searchBar.placeHolderView.typeface = typeface
        // Both the search bar's text and textNothing's text feed afterTextChanged, so setting
        // textNothing to three or more characters also starts a search.
        searchBar.addTextChangeListener(this)
        textNothing.addTextChangedListener(this)
        searchBar.setCardViewElevation(10)
        searchBar.setOnSearchActionListener(this)
        searchBar.openSearch()
        searchBar.maxSuggestionCount = 10

         // When Common.MOVIES is not exactly "Movies", the "Anime1" index is used with fixed
         // credentials; otherwise the cached keys are used if all three are non-null, else getKeys
         // loads them asynchronously. Any exception here is swallowed so the view is still
         // returned.
         try {
             searchFirestore = Common.searchFirestore

             if (Common.MOVIES != "Movies"){
                 client = Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY")
                 index = client.getIndex("Anime1")
             } else {
                 if (Common.APPLICATION_ID != null && Common.API_KEY != null && Common.INDEX != null) {
                     client = Client(Common.APPLICATION_ID!!, Common.API_KEY!!)
                     index = client.getIndex(Common.INDEX!!)
                 }else{
                     getKeys()
                 }
             }
         }catch (e:Exception){

         }

        return root
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Same flow as afterTextChanged, but closes the search bar first. Only leading whitespace is
     * trimmed: "  ab" becomes "ab" (length 2) and is ignored, while "abc " stays length 4 and is
     * searched with its trailing space.
     */
    override fun onSearchConfirmed(text: CharSequence?) {

        val newText = text.toString().trimStart()

        if (newText.isNotEmpty() && newText.length >= 3) {
            searchBar.closeSearch()
            items!!.clear()
            adapter.notifyDataSetChanged()
            if (searchFirestore) {
                // Only the Firestore path lower-cases, because the prefix range is compared
                // against the nameSearch field as stored; Algolia gets the text as typed.
                val query = newText.toLowerCase(Locale.getDefault())
                searchInFirestore(query)
            } else {
                loadData(newText)
            }
        }
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Runs after every edit, so each keystroke past two characters starts a new search without
     * cancelling earlier ones; whichever callback runs last decides what the list holds.
     */
    override fun afterTextChanged(s: Editable?) {
        val newText = s.toString().trimStart()
        if (newText.isNotEmpty() && newText.length >= 3) {
            items!!.clear()
            adapter.notifyDataSetChanged()
            if (searchFirestore) {
                val query = newText.toLowerCase(Locale.getDefault())
                searchInFirestore(query)
            } else {
                loadData(newText)
            }
        }
    }

    override fun onButtonClicked(buttonCode: Int) {}
    override fun onSearchStateChanged(enabled: Boolean) {}

    /**
     * Prefix query over both Common.MOVIES and Common.TV_SHOW ordered by nameSearch; for "bat" the
     * range runs from "bat" up to "bat" followed by the high character, so "batman" matches and
     * "bath" does too.
     */
    private fun searchInFirestore(startAt: String) {
        if (startAt.isEmpty())
            return
        progressBar.visibility = View.VISIBLE
        linearTextNothing.visibility = View.GONE
        val startSearch: String = startAt
        // '\uf8ff' as upper bound turns the range into a prefix match
        val endSearch: String = """$startAt""" + '\uf8ff'

        val moviesTask = db.collection(Common.MOVIES).orderBy("nameSearch").startAt(startSearch).endAt(endSearch).get()
        val tvShowsTask = db.collection(Common.TV_SHOW).orderBy("nameSearch").startAt(startSearch).endAt(endSearch).get()

        // Succeeds only when both queries succeed; results come back in argument order, so TV
        // shows are listed before movies. If either fails, the failure listener runs instead.
        val tasks = Tasks.whenAllSuccess<QuerySnapshot>(tvShowsTask,moviesTask)
        tasks.addOnSuccessListener {

            // Cleared again here because another search may have filled the list since this one
            // began.
            items!!.clear()
            for (queryDocumentSnapshots in it){
                for (doc in queryDocumentSnapshots!!){
                val itemData = doc.toObject(ItemDataSearch::class.java)
                items!!.add(itemData)
                }
            }

            // Both branches bind and refresh the adapter; only the empty branch shows the "nothing
            // found" layout.
            if (items!!.isEmpty()){
                progressBar.visibility = View.GONE
                recyclerView!!.adapter = adapter
                adapter.notifyDataSetChanged()
                linearTextNothing.visibility = View.VISIBLE
            }else {
                linearTextNothing.visibility = View.GONE
                progressBar.visibility = View.GONE
                recyclerView!!.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }.addOnFailureListener {
            // On failure the list keeps whatever the caller left, which is empty after its clear
            // unless another callback filled it since.
            progressBar.visibility = View.GONE
            Toast.makeText(activity,"خطأ في التحميل حاول مرة اخرى !",Toast.LENGTH_SHORT).show()
        }


    }
    private fun loadData(query: String) {

        progressBar.visibility = View.VISIBLE
        linearTextNothing.visibility = View.GONE
        // Asks Algolia for at most 30 hits, each carrying only the listed attributes plus
        // objectID.
        val algoliaQuery =
            Query(query).setAttributesToRetrieve("Movies", "name", "image", "v2", "animeType")
                .setHitsPerPage(30)
        try {
            index.searchAsync(algoliaQuery, object : CompletionHandler {
                override fun requestCompleted(content: JSONObject?, error: AlgoliaException?) {
                    Log.d("ALGOLIA_SEARCH", content.toString())
                    try {
                        items!!.clear()
                        // A null content, a missing field or a wrongly typed field throws here or
                        // in the loop and lands in the catch below; hits added before the failure
                        // stay in the list.
                        val hits = content!!.getJSONArray("hits")
                        val nbHits = content.getString("nbHits")
                        // nbHits is read as text, so only the exact string "0" selects the empty
                        // state.
                        if (nbHits == "0") {
                            progressBar.visibility = View.GONE
                            recyclerView!!.adapter = adapter
                            adapter.notifyDataSetChanged()
                            linearTextNothing.visibility = View.VISIBLE
                        } else {
                            linearTextNothing.visibility = View.GONE
                            val length = hits.length()
                            for (i in 0 until length) {
                                val obj = hits.getJSONObject(i)
                                val name = obj.getString("name")
                                val image = obj.getString("image")
                                val v2 = obj.getBoolean("v2")
                                val type = obj.getString("animeType")
                                // objectID has the form "<id>+<category>"
                                val id = obj.getString("objectID")
                                // For "42+3", ID is "42" and CATEGORY becomes 3; an id without "+"
                                // or with a non-numeric category throws and ends the loop through
                                // the catch.
                                val split = id.split("+")
                                val CATEGORY = split[1]
                                val ID = split[0]
                                items!!.add(
                                    ItemDataSearch(
                                        CATEGORY.toInt(),
                                        name,
                                        image,
                                        ID,
                                        v2,
                                        type
                                    )
                                )
                            }
                            progressBar.visibility = View.GONE
                            recyclerView!!.adapter = adapter
                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        // Refreshes the adapter so any partly filled list is shown, hides the
                        // progress bar and shows a short toast.
                        Log.d("searchF", "error:" + e.message)
                        progressBar.visibility = View.GONE
                        adapter.notifyDataSetChanged()
                        Toast.makeText(activity,"خطأ في التحميل حاول مرة اخرى !",Toast.LENGTH_SHORT).show()
                    }
                }

            })
        }catch (e:Exception){

        }
        }


    /**
     * Reads the Keys document from the Keys collection, caches its values in Common so later
     * instances skip this fetch, then builds the client and index for this instance.
     */
    private fun getKeys(){

        progressBarKeys.visibility = View.VISIBLE

        db.collection("Keys").document("Keys").get()
            .addOnSuccessListener {

                try {
                    // toString on a missing field yields the text "null", which is stored and used
                    // as is.
                    val APPLICATION_ID = it.get("APPLICATION_ID").toString()
                    val API_KEY = it.get("API_KEY").toString()
                    val INDEX = it.get("INDEX").toString()
                    val searchF = it.get("search_firestore").toString()

                    Common.APPLICATION_ID = APPLICATION_ID
                    Common.API_KEY = API_KEY
                    Common.INDEX = INDEX
                    // toBoolean is true only for "true" in any letter case, so any other value
                    // switches searches to Algolia.
                    Common.searchFirestore = searchF.toBoolean()
                    searchFirestore = Common.searchFirestore

                    client = Client(APPLICATION_ID,API_KEY)
                    index = client.getIndex(INDEX)
                    progressBarKeys.visibility = View.GONE
                }catch (e:Exception){}
            }
            .addOnFailureListener {
                // On a failed read, falls back to the "Anime1" index with fixed credentials and
                // shows a toast; searchFirestore keeps its current value and Common is left
                // untouched, so the next instance tries the fetch again.
                try {
                    client = Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY")
                    index = client.getIndex("Anime1")
                    progressBarKeys.visibility = View.GONE
                    Toast.makeText(activity,"خطأ في التحميل حاول مرة اخرى !",Toast.LENGTH_SHORT).show()
                }catch (e:Exception){
                    Log.d("searchFragment","error : ${e.message}")
                }

            }
    }



}
