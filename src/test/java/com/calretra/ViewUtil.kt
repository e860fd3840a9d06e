package com.calretra

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView

/** A layout pass over the whole screen (480 x 800 px), so that scroll positions are known. */
fun Activity.laidOut(): View = window.decorView.apply {
    // EXACTLY specs force the full screen size, so scroll containers get a real height and know
    // how far they can scroll.
    measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
    layout(0, 0, 480, 800)
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.text(id: Int) = window.decorView.text(id)
fun View.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.click(id: Int) = window.decorView.click(id)
