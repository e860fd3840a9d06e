// Stand-in for ExoPlayer's DatabaseProvider: the handle that the cache and the download index are given.
package com.google.android.exoplayer2.database

interface DatabaseProvider
