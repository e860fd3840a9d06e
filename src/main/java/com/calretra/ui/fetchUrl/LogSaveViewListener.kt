/*
 * Completion listener that logs a debug message when a view-count save succeeds; failures are not
 * logged.
 */
package com.calretra.ui.fetchUrl

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object LogSaveViewListener : OnCompleteListener<Void?> {
    override fun onComplete(result: Task<Void?>) {
        if (result.isSuccessful) {
            Log.d("fetchUrlSaveViews", "save view success")
        }
    }
}
