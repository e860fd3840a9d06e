/*
 * Thin top-level wrappers over ActivityCompat's permission check, rationale and request calls.
 * Also adds two View extensions that show a Snackbar from string resources; the second adds an
 * action button whose click passes the clicked view to `block`.
 */
package com.calretra.Utils

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar

fun checkSelfPermissionCompat(activity: Activity, permission: String): Int =
    ActivityCompat.checkSelfPermission(activity, permission)

fun shouldShowRequestPermissionRationaleCompat(activity: Activity, permission: String): Boolean =
    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

/**
 * The answer comes later in the activity's onRequestPermissionsResult, carrying this same
 * requestCode.
 */
fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode)
}

fun View.showSnackbar(@StringRes message: Int, length: Int) {
    Snackbar.make(this, message, length).show()
}

fun View.showSnackbar(@StringRes message: Int, length: Int, @StringRes action: Int, block: (View) -> Unit) {
    Snackbar.make(this, message, length).setAction(action) { block(it) }.show()
}
