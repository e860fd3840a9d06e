// Small working replacement for ExoPlayer's SimpleCache: one file per cache key ("<sha-1>.v", ".part" while downloading), one instance per folder.
package com.google.android.exoplayer2.upstream.cache

import com.google.android.exoplayer2.database.DatabaseProvider
import java.io.File
import java.security.MessageDigest

/**
 * The folder stays claimed for the whole process here, whereas ExoPlayer's SimpleCache frees it on
 * release().
 */
class SimpleCache(
    private val cacheDir: File,
    @Suppress("UNUSED_PARAMETER") evictor: NoOpCacheEvictor,
    @Suppress("UNUSED_PARAMETER") databaseProvider: DatabaseProvider
) : Cache {

    init {
        synchronized(folders) {
            check(folders.add(cacheDir.absoluteFile)) { "Another SimpleCache instance uses the folder: $cacheDir" }
        }
    }

    override fun fileFor(key: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return File(cacheDir, hash.joinToString("") { "%02x".format(it) } + ".v")
    }

    override fun removeResource(key: String) {
        val file = fileFor(key)
        file.delete()
        File(file.path + ".part").delete()
    }

    private companion object {
        val folders = HashSet<File>()
    }
}
