// Stand-in for ExoPlayer's NoOpCacheEvictor: the cache keeps everything until a download is removed.
package com.google.android.exoplayer2.upstream.cache

class NoOpCacheEvictor
