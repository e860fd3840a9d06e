package com.calretra.ui.animationsCategory

import com.calretra.Models.ItemData
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

// Appends the next page of results to the adapter, or just drops the loading row when the page is empty
internal class NextPageSuccessListener (private val loadNextPage: LoadNextPageRunnable): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(it: QuerySnapshot) {
        val fragment = loadNextPage.fragment
        if (it.size() >= 1) {
            // The last document of this page becomes the startAfter cursor; an empty page leaves
            // the cursor unchanged.
            fragment.lastVisible = it.documents[it.size() - 1]
            // The placeholder is removed before appending, so it does not sit between old and new
            // items.
            fragment.adapter.removeNull()
            val items = ArrayList<Any>()
            for (document in it) {
                val item = document.toObject(ItemData::class.java)
                items.add(item)
            }
            fragment.adapter.addData(items)
        } else {
            fragment.adapter.removeNull()
        }
        // Runs for both full and empty pages so scrolling can trigger the next load.
        fragment.infiniteScrollListener!!.setLoaded()
    }
}
