package com.calretra

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object MainActivityDynamicLinksClosure2: OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("createDynamicLink", "getDynamicLink:onFailure", e)
    }

}
