package com.fenberia.margin.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Updates come from the website's `download/latest.json`. We check it with a
 * 3-hour cooldown, download the new APK in-app, and hand it to the system
 * installer via a FileProvider `content://` URI.
 */
class Updates(private val context: Context) {

    @Serializable
    data class Latest(
        val versionCode: Int,
        val version: String,
        val size: String = "",
        val notes: String = "",
        val url: String = "/download/Margin.apk",
    )

    sealed interface State {
        data object None : State
        data class Available(val latest: Latest) : State
        data class Downloading(val latest: Latest, val progress: Float) : State
        data class Ready(val latest: Latest, val file: File) : State
        data class Failed(val latest: Latest, val message: String) : State
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<State>(State.None)
    val state: StateFlow<State> = _state

    /** @param force check now, ignoring the 3-hour throttle. */
    suspend fun check(force: Boolean = false) = withContext(Dispatchers.IO) {
        // Don't clobber an in-flight download.
        if (_state.value is State.Downloading) return@withContext
        val now = System.currentTimeMillis()
        // True means a network check runs: the window is 10,800,000 ms, so a check 2 hours ago
        // gives false, and a first run (stored 0) gives true.
        val due = force || now - prefs.getLong(KEY_CHECKED, 0) >= CHECK_WINDOW_MS
        if (!due && _state.value == State.None) {
            // Throttled: re-offer a previously-seen update so it survives relaunch.
            prefs.getString(KEY_LATEST, null)?.let {
                runCatching { offer(json.decodeFromString<Latest>(it)) }
            }
            return@withContext
        }
        runCatching {
            val conn = URL("$SITE/download/latest.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 10000
            conn.setRequestProperty("Cache-Control", "no-cache") // bypass any cache of the manifest
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // Time and body are saved only after a full read, so a failed fetch leaves the old
            // timestamp and the next call tries the network again.
            prefs.edit().putLong(KEY_CHECKED, System.currentTimeMillis()).putString(KEY_LATEST, body).apply()
            offer(json.decodeFromString<Latest>(body))
        } // offline / bad manifest → silently ignore
    }

    private fun offer(l: Latest) {
        // 2 is this build's own version code
        if (l.versionCode <= 2) { _state.value = State.None; return }
        val f = apk(l)
        _state.value = if (f.exists() && f.length() > 0) State.Ready(l, f) else State.Available(l)
    }

    private fun apk(l: Latest) = File(File(context.cacheDir, "updates").apply { mkdirs() }, "Margin-${l.versionCode}.apk")

    /** Download the APK. Only once the bytes are saved on disk does it hand off
     *  to the installer (no premature "install" tap). */
    suspend fun download() = withContext(Dispatchers.IO) {
        val latest = when (val s = _state.value) {
            is State.Available -> s.latest
            is State.Failed -> s.latest
            is State.Ready -> { install(s.file); return@withContext } // already downloaded → just open it
            else -> return@withContext
        }
        val out = apk(latest)
        // Bytes go to a `.part` file first, so an interrupted download never leaves a file at
        // `out` that offer() would treat as Ready.
        val part = File(out.path + ".part")
        try {
            // Setting Downloading first makes check() return early instead of replacing this
            // state.
            _state.value = State.Downloading(latest, 0f)
            // A relative path such as the default gets the site prefixed.
            val urlStr = if (latest.url.startsWith("http")) latest.url else SITE + latest.url
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 30000
            // Without a Content-Length, total is -1 and progress stays at 0f until Ready.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
            var done = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { os ->
                    val buf = ByteArray(65536); var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        os.write(buf, 0, n); done += n
                        // For example, 32 MB done of 64 MB gives 0.5; the clamp keeps extra bytes
                        // beyond the declared length from going past 1.
                        if (total > 0) _state.value = State.Downloading(latest, (done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            conn.disconnect()
            // Only this app's own package goes to the installer, which in turn
            // requires the update to carry the installed app's signature.
            val archive = context.packageManager.getPackageArchiveInfo(part.path, 0)
            // A null archive (bytes that don't parse as an APK) also fails here, since null never
            // equals the package name.
            if (archive?.packageName != context.packageName) error("unexpected package")
            // The rename comes only after the package check, so a non-empty file at `out` has
            // passed it; offer() relies on that to report Ready without downloading again.
            if (!part.renameTo(out)) error("couldn't save")
            out.parentFile?.listFiles()?.forEach { if (it != out) it.delete() } // tidy old versions
            _state.value = State.Ready(latest, out)
            install(out) // file is saved → open the installer
        } catch (e: Exception) {
            part.delete()
            _state.value = State.Failed(latest, "Download stopped. Check your internet and try again.")
        }
    }

    fun install(file: File) {
        // State stays Ready here, so calling download() again after granting access opens the
        // installer.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    companion object {
        /** The update site; the margin.updates system property points it elsewhere. */
        val SITE: String = System.getProperty("margin.updates") ?: "https://updates.example"
        private const val KEY_CHECKED = "checked"
        private const val KEY_LATEST = "latest"
        private const val CHECK_WINDOW_MS = 3L * 60 * 60 * 1000 // 3 hours
    }
}
