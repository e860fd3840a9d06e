/*
 * Failure listener that logs any failed dynamic link task as a warning, exception attached.
 */
package com.calretra

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DynamicLinkFailureListener: OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("createDynamicLink", "getDynamicLink:onFailure", e)
    }

}
