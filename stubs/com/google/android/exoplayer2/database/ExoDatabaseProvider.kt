// Stand-in for ExoPlayer's ExoDatabaseProvider: no database is kept (the download index lives in memory).
package com.google.android.exoplayer2.database

import android.content.Context

class ExoDatabaseProvider(@Suppress("UNUSED_PARAMETER") context: Context) : DatabaseProvider
