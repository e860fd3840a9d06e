/*
 * Same paging as LoadNextEpisodesRunnable, but for DetailsNewTV. It always reads the fixed
 * season_1 subcollection and uses its own load-more progress bar. It keeps up to 15 episodes per
 * page, continues after tv.lastVisible, and clears tv.isLoading on both outcomes.
 */
package com.calretra.ui.details

import android.view.View
import android.widget.ProgressBar
import com.calretra.Models.ItemSeasons
import com.calretra.R
import com.google.firebase.firestore.Query

internal class LoadNextNewTVEpisodesRunnable(private val tv: DetailsNewTV) : Runnable {
    override fun run() {
        // The direction must match the ordering that produced tv.lastVisible for startAfter to
        // continue the same sequence.
        val task = if (tv.isDescending) {
            tv.db.collection(tv.tvShow).document(tv.ID.toString()).collection("season_1")
                    .orderBy("idEpisode", Query.Direction.DESCENDING).startAfter(tv.lastVisible).limit(15).get()
        } else {
            tv.db.collection(tv.tvShow).document(tv.ID.toString()).collection("season_1")
                    .orderBy("idEpisode", Query.Direction.ASCENDING).startAfter(tv.lastVisible).limit(15).get()
        }
        task.addOnSuccessListener { queryDocumentSnapshots ->
            tv.isLoading = false

            val progressBar = tv.findViewById<ProgressBar>(R.id.progress_load_more_new_tv)
            progressBar.visibility = View.INVISIBLE

            if (queryDocumentSnapshots.size() >= 1) {
                // The last document of this page becomes the cursor; for example, a page of 7 sets
                // documents[6].
                tv.lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                val models = ArrayList<ItemSeasons>()

                for (item in queryDocumentSnapshots) models.add(item.toObject(ItemSeasons::class.java))

                tv.adapter.addData(models)
            }
        }.addOnFailureListener {
            // A failed fetch keeps the old cursor, so a retry starts from the same place.
            tv.isLoading = false
            tv.findViewById<ProgressBar>(R.id.progress_load_more_new_tv).visibility = View.INVISIBLE
        }
    }
}
