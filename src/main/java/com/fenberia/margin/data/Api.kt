package com.fenberia.margin.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Thin HttpURLConnection client. Adds the bearer token + device headers and turns non-2xx
 *  into an [ApiError]. */
class Api(private val identity: Identity) {
    /** The server; the margin.api system property points it elsewhere (the stub, in tests). */
    val base: String = System.getProperty("margin.api") ?: "https://api.example"
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    @Serializable data class Err(val error: String = "")

    /** Issues an HTTP request, optionally with a JSON [body], raw [bytes] + content type,
     *  or no payload. Sets the bearer + device headers, maps non-2xx to [ApiError] (with code), and
     *  returns the response body as text. */
    suspend fun call(method: String, path: String, body: String? = null, auth: Boolean = true, bytes: ByteArray? = null, type: String = "application/json"): String = withContext(Dispatchers.IO) {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 8 s to connect, 20 s per read.
            connectTimeout = 8000
            readTimeout = 20000
            setRequestProperty("Content-Type", type)
            setRequestProperty("X-Device-Id", identity.deviceId)
            setRequestProperty("X-Device-Name", Identity.deviceName())
            // Sent only when auth is requested and a token exists. Otherwise the request goes out
            // unauthenticated.
            if (auth) identity.token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            // Raw bytes win over body when both are given. With neither, no output stream is
            // opened.
            val payload = bytes ?: body?.toByteArray()
            if (payload != null) { conn.doOutput = true; conn.outputStream.use { it.write(payload) } }
            val code = conn.responseCode
            // errorStream can be null, which leaves text empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            // The fallback message is used only when the body isn't valid Err JSON. A JSON body
            // without "error" yields an empty message.
            if (code !in 200..299) throw ApiError(code, runCatching { json.decodeFromString<Err>(text).error }.getOrNull() ?: "Something went wrong")
            text
        } finally { conn.disconnect() }
    }
}
