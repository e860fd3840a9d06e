/*
 * Loads the next page of up to 24 documents for the category the fragment shows, run as a
 * Runnable. run() chooses a Firestore query from the fragment's category label, resumes it after
 * the fragment's lastVisible cursor and fetches it once. A successful result goes to a
 * NextPageSuccessListener that receives this runnable. A failure calls removeNull on the
 * fragment's adapter and setLoaded on its infinite scroll listener.
 */
package com.calretra.ui.animationsCategory

import com.google.firebase.firestore.Query

internal class LoadNextPageRunnable(val fragment: AnimationsCategoryFragment) : Runnable {

    override fun run() {
        // Every branch sorts in descending order and pages with startAfter(fragment.lastVisible)
        // and limit(24). For the page to continue where the last one ended, lastVisible must come
        // from a query with the same ordering.
        when (fragment.category) {
            "الأنميات الأكثر مشاهدة" -> {
                // The two view-count branches read a subcollection under the "Views" document,
                // named by fragment.tvViews or fragment.moviesViews.
                fragment. db.collection("Views").document("Views")
                    .collection(fragment.tvViews)
                    .orderBy("views", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "الأفلام الأكثر مشاهدة" -> {
                fragment. db.collection("Views").document("Views")
                    .collection(fragment.moviesViews)
                    .orderBy("views", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "آخر الأنميات المضافة" -> {
                 fragment.db.collection(fragment.tv)
                    .whereEqualTo("allowReading", true)
                    .orderBy("id", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "أفضل الأفلام" -> {
                 fragment.db.collection(fragment.movies)
                    .orderBy("rate", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "آخر الأفلام المضافة" -> {
                 fragment.db.collection(fragment.movies)
                    .orderBy("id", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "أفضل الأنميات" -> {
                 fragment.db.collection(fragment.tv)
                    .whereEqualTo("allowReading", true)
                    .orderBy("rate", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            "أفضل الأنميات المستمرة"  -> {
                 // A document must match both the status and the allowReading filters before it is
                 // ordered by rate.
                 fragment.db.collection(fragment.tv)
                    .whereEqualTo("status", "مستمر")
                    .whereEqualTo("allowReading", true)
                    .orderBy("rate", Query.Direction.DESCENDING)
                    .startAfter(fragment.lastVisible)
                    .limit(24)
            }
            else -> {
                // An unlisted category yields null, and the !! below throws NullPointerException
                // before any request is sent.
                null
            }
        }!!.get()
            .addOnSuccessListener(NextPageSuccessListener(this))
            .addOnFailureListener {
                // This failure path leaves lastVisible unchanged.
                fragment.adapter.removeNull()
                fragment.infiniteScrollListener!!.setLoaded()
            }
    }
}
