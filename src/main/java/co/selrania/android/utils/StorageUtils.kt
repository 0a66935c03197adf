/*
 * Downloads a URL to a file over HttpURLConnection. The body goes into a sibling ".download" file,
 * which is renamed into place only after a 2xx response has been copied in full. Any failure
 * returns false.
 */
package co.selrania.android.utils

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object StorageUtils {

    /**
     * Downloads [url] into [file] on the calling thread. The file is written under a temporary
     * name and moved in place when complete, so a failed download leaves no partial file.
     */
    @JvmStatic
    fun download(url: String, file: File): Boolean {
        val temp = File(file.path + ".download")
        try {
            file.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // A status outside 2xx, such as 404, returns false before anything is written; the
                // finally blocks still disconnect and delete the temporary file.
                if (connection.responseCode !in 200..299) return false
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // If the rename fails, false is returned and the outer finally deletes the temporary
            // copy.
            return temp.renameTo(file)
        } catch (e: Exception) {
            return false
        } finally {
            // This also runs after a successful rename, when the temporary name no longer exists
            // and the delete has nothing to remove.
            temp.delete()
        }
    }

    /** Downloads [url] into [file] on a new thread. */
    @JvmStatic
    fun downloadAsync(url: String, file: File) {
        // The Boolean result is discarded, so the caller is not told whether the download
        // succeeded.
        Thread { download(url, file) }.start()
    }
}
