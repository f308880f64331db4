/*
 * A Godot Android plugin that lets game scripts drive ContentUpdateService and fetch HTTPS
 * resources. Four methods each send one intent to the service from the UI thread and return at
 * once. fetchText and fetchFile queue work on one background thread, open the connection through
 * openAllowedConnection, and report the outcome by emitting a signal on the host thread. Any
 * failure, including a rejected URL, is caught and reported as status 0 with a non-empty error
 * string.
 */
package icu.jingqaq.pckhotupdatelab

import android.content.Intent
import com.syvora.game.ContentUpdateService
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class NativeHttpsPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * One thread, so fetches run one at a time in call order, and a slow download delays every
     * later text fetch.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getPluginName(): String = "NativeHttps"

    /**
     * emitSignal only accepts signals registered here, so both fetch signals must be listed.
     */
    override fun getPluginSignals(): Set<SignalInfo> = setOf(TEXT_COMPLETED, FILE_COMPLETED)

    @UsedByGodot
    fun startContentUpdate(contentId: String) {
        runOnUiThread {
            // With no attached activity the request is dropped silently, and no signal tells the
            // script.
            val currentActivity = activity ?: return@runOnUiThread
            val intent = Intent(currentActivity, ContentUpdateService::class.java).apply {
                action = ContentUpdateService.ACTION_INSTALL
                putExtra(ContentUpdateService.EXTRA_CONTENT_ID, contentId)
            }
            currentActivity.startService(intent)
        }
    }

    @UsedByGodot
    fun cancelContentUpdate(contentId: String) {
        runOnUiThread {
            val currentActivity = activity ?: return@runOnUiThread
            val intent = Intent(currentActivity, ContentUpdateService::class.java).apply {
                action = ContentUpdateService.ACTION_CANCEL
                putExtra(ContentUpdateService.EXTRA_CONTENT_ID, contentId)
            }
            currentActivity.startService(intent)
        }
    }

    @UsedByGodot
    fun reconcileContentUpdates() {
        runOnUiThread {
            val currentActivity = activity ?: return@runOnUiThread
            val intent = Intent(currentActivity, ContentUpdateService::class.java).apply {
                action = ContentUpdateService.ACTION_RECONCILE
            }
            currentActivity.startService(intent)
        }
    }

    @UsedByGodot
    fun syncCatalog() {
        runOnUiThread {
            val currentActivity = activity ?: return@runOnUiThread
            val intent = Intent(currentActivity, ContentUpdateService::class.java).apply {
                action = ContentUpdateService.ACTION_SYNC_CATALOG
            }
            currentActivity.startService(intent)
        }
    }

    @UsedByGodot
    fun fetchText(requestId: String, url: String) {
        executor.execute {
            // Status is 0 when the URL is refused or the connection fails, even midway through
            // the body, and in that case error is non-empty.
            var status = 0
            var body = ""
            var error = ""
            try {
                val connection = openAllowedConnection(url)
                status = connection.responseCode
                // errorStream can be null when an error response has no body, which leaves body
                // empty. For example, a 404 with an HTML page gives status 404, that page as body,
                // and an empty error.
                body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
                connection.disconnect()
            } catch (failure: Exception) {
                // Reset because responseCode may already be set when a later read fails.
                status = 0
                error = failure.javaClass.simpleName + ": " + (failure.message ?: "unknown")
            }
            // Signals are emitted on the host thread, not on the executor thread.
            runOnHostThread {
                emitSignal(TEXT_COMPLETED, requestId, status, body, error)
            }
        }
    }

    @UsedByGodot
    fun fetchFile(requestId: String, url: String, destinationPath: String) {
        executor.execute {
            var status = 0
            var error = ""
            try {
                val connection = openAllowedConnection(url)
                status = connection.responseCode
                // Any other status, such as 206 or a redirect, writes nothing and reports that
                // status with an empty error, so scripts must check for 200.
                if (status == HttpsURLConnection.HTTP_OK) {
                    val destination = File(destinationPath)
                    destination.parentFile?.mkdirs()
                    // The body goes to a sibling file first, so a broken download leaves the
                    // destination as it was.
                    val partial = File("$destinationPath.part")
                    try {
                        connection.inputStream.use { input ->
                            partial.outputStream().use { output -> input.copyTo(output) }
                        }
                        // A failed rename throws IllegalStateException, so the signal carries
                        // status 0 even though the server answered 200.
                        check(partial.renameTo(destination)) { "cannot write $destinationPath" }
                    } finally {
                        // After a successful rename the partial file no longer exists, so this
                        // only removes leftovers from a failed copy or rename.
                        partial.delete()
                    }
                }
                connection.disconnect()
            } catch (failure: Exception) {
                status = 0
                error = failure.javaClass.simpleName + ": " + (failure.message ?: "unknown")
            }
            runOnHostThread {
                emitSignal(FILE_COMPLETED, requestId, status, error)
            }
        }
    }

    // Only plain HTTPS on the default port of the update host is allowed, without redirects.
    @Throws(IOException::class)
    private fun openAllowedConnection(urlText: String): HttpsURLConnection {
        // Malformed text throws here, and the caller reports it as status 0.
        val url = URL(urlText)
        require(
            url.protocol == "https" &&
                url.host == "updates.example" &&
                url.port == -1,
        ) { "untrusted URL" }
        return (url.openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false
            // In milliseconds; the read timeout limits each wait for data, not the whole download.
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json, application/octet-stream")
        }
    }

    companion object {
        /**
         * Arguments are requestId, status, body and error, in the order fetchText passes them.
         */
        private val TEXT_COMPLETED = SignalInfo(
            "text_completed",
            String::class.java,
            java.lang.Integer::class.java,
            String::class.java,
            String::class.java
        )

        /**
         * Arguments are requestId, status and error, with no body.
         */
        private val FILE_COMPLETED = SignalInfo(
            "file_completed",
            String::class.java,
            java.lang.Integer::class.java,
            String::class.java
        )
    }
}
