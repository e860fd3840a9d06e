// Stand-in for ExoPlayer's HttpDataSource: its factory and the request properties that it sends.
package com.google.android.exoplayer2.upstream

interface HttpDataSource : DataSource {

    interface Factory : DataSource.Factory {
        /** Properties sent with every request of the data sources that this factory creates after the change. */
        val defaultRequestProperties: RequestProperties
    }

    class RequestProperties {
        private val properties = HashMap<String, String>()

        /** Sets [name] to [value]; a null value removes it. */
        @Synchronized
        fun set(name: String, value: String?) {
            // ExoPlayer's set takes no null; it removes through remove(name).
            if (value == null) properties.remove(name) else properties[name] = value
        }

        @Synchronized
        internal fun snapshot(): Map<String, String> = HashMap(properties)
    }
}
