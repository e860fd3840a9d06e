/*
 * Handles the fetched Firestore view-count document for a TV item. If the document exists, its
 * views field is read, incremented and written back with update. Otherwise a new Views record with
 * a count of 1 is stored with set. Both paths log success or the failure message under the
 * activity's tag.
 */
package com.calretra.ui.fetchUrl

import android.util.Log
import com.calretra.Models.Views
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

internal class SaveTVViewListener(
    private val fetchUrl: FetchUrl,
    private val id: String,
    private val name: String,
    private val image: String,
    private val v2: Boolean?
) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        if (snapshot.exists()){
            // The value is read through toString then toLong, so a stored 41 becomes 42; a missing
            // or non-numeric field throws.
            val views = snapshot["views"].toString().toLong() + 1
            fetchUrl.db.collection("Views")
                .document("Views")
                .collection("tv")
                .document(id)
                .update("views", views)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(result: Task<Void?>) {
                        if (result.isSuccessful) {
                            Log.d(fetchUrl.TAG, "save view success")
                        } else {
                            Log.d(fetchUrl.TAG, "save view failed ${result.exception?.message}")
                        }
                    }
                })
        }else {
            // id must parse as an integer and v2 must be non-null, or this throws before anything
            // is written.
            val newTv = Views(id.toInt(), name, image, "t", 1, v2!!)
            fetchUrl.db.collection("Views")
                .document("Views")
                .collection("tv")
                .document(id)
                .set(newTv)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(result: Task<Void?>) {
                        if (result.isSuccessful) {
                            Log.d(fetchUrl.TAG, "save view success")
                        } else {
                            Log.d(fetchUrl.TAG, "save view failed${result.exception?.message}")
                        }
                    }
                })
        }
    }
}
