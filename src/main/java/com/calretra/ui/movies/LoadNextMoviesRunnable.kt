/*
 * Loads the next page of up to 30 documents for the fragment's selectedCategory and appends them
 * to fragment.adapter. Each query resumes after fragment.lastVisible, which the success handler
 * moves to the new page's last document. On success or failure, adapter.removeNull and
 * infiniteScrollListener.setLoaded are both called.
 */
package com.calretra.ui.movies

import com.calretra.Models.ItemData
import com.calretra.Utils.Common
import com.google.firebase.firestore.Query

internal class LoadNextMoviesRunnable(private val fragment: MoviesFragment) : Runnable {
    override fun run() {
        // The known keys choose a sort field and direction, and any other value is treated as a
        // category to match in the categories array.
        val baseQuery: Query = when (fragment.selectedCategory) {
            "all" -> {
                fragment.db.collection(fragment.movies)
                    .orderBy("name", Query.Direction.ASCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
            "top" -> {
                fragment.db.collection(fragment.movies)
                    .orderBy("rate", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
            "oldest" -> {
                fragment.db.collection(fragment.movies)
                    .orderBy("YOP", Query.Direction.ASCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
            "most_recent" -> {
                fragment.db.collection(fragment.movies)
                    .orderBy("YOP", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
            "most_watched" -> {
                // Reads the view-count documents under Views/Views/Common.moviesViews rather than
                // fragment.movies, most views first, but still maps them to ItemData below.
                fragment.db.collection("Views")
                    .document("Views")
                    .collection(Common.moviesViews)
                    .orderBy("views",Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }

            "year" -> {
                fragment.db.collection(fragment.movies)
                    .orderBy("name", Query.Direction.ASCENDING)
                    .whereEqualTo("YOP", fragment.YOP)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
            else -> {
                fragment.db.collection(fragment.movies)
                    .whereArrayContains("categories", fragment.selectedCategory)
                    .orderBy("name", Query.Direction.ASCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }
        }
        baseQuery.get().addOnSuccessListener { snapshots ->
            if (snapshots.size() >= 1) {
                // The last document of this page becomes the cursor for the next call; with 30
                // results it is index 29.
                fragment.lastVisible = snapshots.documents[snapshots.size() - 1]
                fragment.adapter.removeNull()
                val items: MutableList<ItemData> = mutableListOf()
                for (documentSnapshot in snapshots) {
                    val item = documentSnapshot.toObject(ItemData::class.java)
                    items.add(item)
                }
                fragment.adapter.addData(items)
            } else {
                // An empty page adds nothing and leaves lastVisible unchanged.
                fragment.adapter.removeNull()
            }
            // Runs after both branches; the !! throws if infiniteScrollListener is null.
            fragment.infiniteScrollListener!!.setLoaded()
        }.addOnFailureListener {
            // A failed query gets the same cleanup as an empty page, and lastVisible stays put, so
            // the next call asks for the same page again.
            fragment.adapter.removeNull()
            fragment.infiniteScrollListener!!.setLoaded()
        }
    }
}
