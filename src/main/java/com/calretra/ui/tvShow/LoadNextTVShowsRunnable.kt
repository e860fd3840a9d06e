/*
 * Fetches the next page of up to 30 shows for the fragment's selected category and appends it to
 * the fragment's adapter. The runnable reads and writes the fragment's state directly. It builds a
 * Firestore query from db, tvShow, selectedCategory, YOP and lastVisible, then updates
 * lastVisible, the adapter and infiniteScrollListener when the query completes. Each known
 * category string picks its own filter and sort order, and any other value is matched as a tag in
 * the categories array. Success and failure both end by calling setLoaded, so the scroll listener
 * can trigger another load.
 */
package com.calretra.ui.tvShow

import com.calretra.Models.ItemData
import com.calretra.Utils.Common
import com.google.firebase.firestore.Query

class LoadNextTVShowsRunnable(
    private val fragment: TVShowFragment
) : Runnable {
    override fun run() {
        // Every branch pages with startAfter(lastVisible) and limit(30), so lastVisible must be
        // the last snapshot of the previous page of this same query. For example, "top" sorts by
        // rate descending, while "ova", "tv" and "ona" differ only in the animeType value they
        // match.
        val query = when (fragment.selectedCategory) {
            "special" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("animeType", "خاصة")
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "most_watched" -> run {
                // Unlike the other branches, this reads the subcollection named by Common.tvViews,
                // ordered by view count, with no allowReading filter. Its documents are still
                // mapped to ItemData below.
                fragment.db.collection("Views").document("Views")
                    .collection(Common.tvViews)
                    .orderBy("views", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(30)
            }

            "مكتمل" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("status", "مكتمل")
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "مستمر" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("status", "مستمر")
                .whereEqualTo("allowReading", true)
                .orderBy("rate", Query.Direction.DESCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "top" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .orderBy("rate", Query.Direction.DESCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "ova" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("animeType", "أوفا").whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "tv" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("animeType", "مسلسل")
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "ona" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("animeType", "أونا")
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "year" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .whereEqualTo("YOP", fragment.YOP)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "most_recent" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .orderBy("YOP", Query.Direction.DESCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "oldest" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .orderBy("YOP", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            "all" -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)

            else -> fragment.db.collection(fragment.tvShow)
                .whereEqualTo("allowReading", true)
                .whereArrayContains("categories", fragment.selectedCategory)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAfter(fragment.lastVisible)
                .limit(30)
        }

        query
            .get()
            .addOnSuccessListener { queryDocumentSnapshots ->
                fragment.apply {
                    // A non-empty page moves the cursor to its last document, so a full page of 30
                    // sets lastVisible to index 29. An empty page leaves lastVisible unchanged.
                    if (queryDocumentSnapshots.size() >= 1) {
                        lastVisible =
                            queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]

                        // removeNull runs in the found branch, the empty branch and on failure,
                        // and here it runs before the new items are added.
                        adapter.removeNull()

                        val list = ArrayList<Any>()
                        for (document in queryDocumentSnapshots) {
                            list.add(document.toObject(ItemData::class.java))
                        }

                        adapter.addData(list)
                    } else {
                        adapter.removeNull()
                    }
                    // setLoaded runs after every successful response, and the !! throws if
                    // infiniteScrollListener is null.
                    infiniteScrollListener!!.setLoaded()
                }
            }
            .addOnFailureListener {
                fragment.adapter.removeNull()
                fragment.infiniteScrollListener!!.setLoaded()
            }
    }
}
