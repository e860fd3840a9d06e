// Stand-in for ExoPlayer's MediaSource: what the player is prepared with.
package com.google.android.exoplayer2.source

interface MediaSource
