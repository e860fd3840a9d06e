// Stand-in for Firebase Dynamic Links (the service is shut down): the link is the intent's data URI; a short link is the long link.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task

class FirebaseDynamicLinks private constructor() {
    /** Succeeds with the intent's data URI as the link, or with null when the intent has no data. */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Task<PendingDynamicLinkData?>().apply { setResult(intent.data?.let { PendingDynamicLinkData(it) }) }

    fun createDynamicLink() = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PendingDynamicLinkData internal constructor(val link: Uri?)

class ShortDynamicLink internal constructor(val shortLink: Uri?, val previewLink: Uri?)

class DynamicLink private constructor() {
    class Builder internal constructor() {
        private var longLink: Uri? = null

        fun setLongLink(longLink: Uri) = apply { this.longLink = longLink }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> = Task<ShortDynamicLink>().apply {
            longLink?.let { setResult(ShortDynamicLink(it, it)) } ?: setException(IllegalStateException("No long link set"))
        }
    }
}
