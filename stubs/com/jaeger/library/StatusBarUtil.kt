// Small replacement for StatusBarUtil: makes the window's status bar transparent (alpha-tinted) and lays content under it.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object StatusBarUtil {
    /** The fragments call this from onCreateView, so [needOffsetView] is a fresh view: it is moved below the status bar. */
    @JvmStatic
    fun setTranslucentForImageViewInFragment(activity: Activity?, statusBarAlpha: Int, needOffsetView: View?) {
        val window = activity?.window ?: return
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.argb(statusBarAlpha, 0, 0, 0)
        val params = needOffsetView?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) params.topMargin += activity.resources.getDimensionPixelSize(id)
        needOffsetView.layoutParams = params
    }
}
