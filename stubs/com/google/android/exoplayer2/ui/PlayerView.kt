// Stand-in for ExoPlayer's PlayerView (a renderer: plain stand-in): a FrameLayout that holds the player and draws nothing.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var player: Player? = null

    /** The real view resumes its video surface here; this one has none. */
    fun onResume() {}

    /** The real view pauses its video surface here; this one has none. */
    fun onPause() {}
}
