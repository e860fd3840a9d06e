// Stand-in for ExoPlayer's Util: the SDK level and the user agent.
package com.google.android.exoplayer2.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Util {
    @JvmField
    val SDK_INT: Int = Build.VERSION.SDK_INT

    /** "<applicationName>/<versionName> (Linux;Android <release>)". */
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
        return "$applicationName/$versionName (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
