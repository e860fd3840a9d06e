// Stand-in for ExoPlayer's StreamKey: the element type of DownloadRequest's stream keys (progressive downloads have none).
package com.google.android.exoplayer2.offline

class StreamKey
