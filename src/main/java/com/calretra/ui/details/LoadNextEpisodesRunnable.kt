/*
 * Fetches the next page of up to 15 episodes for DetailsTVShowActivity, continuing after
 * activity.lastVisible in the current idEpisode sort direction. The activity holds all the paging
 * state (isLoading, lastVisible, adapter), and this runnable reads and updates it. Both success
 * and failure clear isLoading and hide the load-more progress bar.
 */
package com.calretra.ui.details

import android.view.View
import android.widget.ProgressBar
import com.calretra.Models.ItemSeasons
import com.calretra.R
import com.google.firebase.firestore.Query

internal class LoadNextEpisodesRunnable(private val activity: DetailsTVShowActivity) : Runnable {

    override fun run() {
        // The branches differ only in sort direction. startAfter locates lastVisible within the
        // chosen ordering, so the direction should match the one used for earlier pages.
        val task = if (activity.isDescending) {
            // collection!! throws if the activity has no collection set.
            activity.db
                    .collection(activity.tvShow)
                    .document(activity.ID.toString())
                    .collection(activity.collection!!)
                    .orderBy("idEpisode", Query.Direction.DESCENDING)
                    .startAfter(activity.lastVisible).limit(15).get()
        } else {
            activity.db
                    .collection(activity.tvShow)
                    .document(activity.ID.toString())
                    .collection(activity.collection!!)
                    .orderBy("idEpisode", Query.Direction.ASCENDING)
                    .startAfter(activity.lastVisible).limit(15).get()
        }
        task.addOnSuccessListener { queryDocumentSnapshots ->
            activity.isLoading = false
            val progressBar = activity.findViewById<ProgressBar>(R.id.progress_load_more)
            progressBar.visibility = View.INVISIBLE

            // An empty page leaves lastVisible unchanged, so the next call asks again from the
            // same point. With 15 results, lastVisible becomes documents[14].
            if (queryDocumentSnapshots.size() >= 1) {
                activity.lastVisible = queryDocumentSnapshots.documents[queryDocumentSnapshots.size() - 1]
                val models = ArrayList<ItemSeasons>()

                for (item in queryDocumentSnapshots) models.add(item.toObject(ItemSeasons::class.java))

                // New episodes are appended to the adapter's existing list.
                activity.adapter.addData(models)
            }
        }.addOnFailureListener {
            activity.isLoading = false
            activity.findViewById<ProgressBar>(R.id.progress_load_more).visibility = View.INVISIBLE
        }
    }
}
