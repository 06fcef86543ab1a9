package com.fenberia.margin.data

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * The device's identity: a secret numeric key, the friend id and display name
 * that go with it, and the friend token derived from the key by a one-way hash.
 *
 * Backed by SharedPreferences; the values are Compose state so the UI tracks them.
 */
class Identity(context: Context) {
    private val prefs = context.getSharedPreferences("identity", Context.MODE_PRIVATE)

    /** Stable per-install id, generated once and kept in preferences. */
    val deviceId: String = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    var key: String? by mutableStateOf(prefs.getString("key", null)); private set
    var friendId: String? by mutableStateOf(prefs.getString("friendId", null)); private set
    var name: String by mutableStateOf(prefs.getString("name", null) ?: ""); private set
    var ready: Boolean by mutableStateOf(prefs.getBoolean("ready", false)); private set

    /**
     * Recomputed on every read and never stored; null while there is no key.
     */
    val token: String? get() = key?.let { tokenOf(it) }

    /** Last cached profile JSON, if any. */
    val cachedProfile: String? get() = prefs.getString("profile", null)
    fun cacheProfile(json: String) = prefs.edit().putString("profile", json).apply()

    fun save(key: String, friendId: String, name: String, ready: Boolean) {
        // apply() writes to disk in the background, and the state fields below change at once.
        prefs.edit()
            .putString("key", key)
            .putString("friendId", friendId)
            .putString("name", name)
            .putBoolean("ready", ready)
            .apply()
        this.key = key
        this.friendId = friendId
        this.name = name
        this.ready = ready
    }

    /** Marks the stored identity as ready. */
    fun markSaved() {
        prefs.edit().putBoolean("ready", true).apply()
        ready = true
    }

    fun rename(n: String) {
        prefs.edit().putString("name", n).apply()
        name = n
    }

    fun forget() {
        // The deviceId entry is kept, so the install id survives a forget while the cached profile
        // is dropped.
        prefs.edit().remove("key").remove("friendId").remove("name").remove("ready").remove("profile").apply()
        key = null
        friendId = null
        name = ""
        ready = false
    }

    companion object {
        const val DIGITS = 32

        /** Fresh secret key of [DIGITS] random decimal digits. */
        fun newKey(): String = buildString {
            val rng = SecureRandom()
            repeat(DIGITS) { append(rng.nextInt(10)) }
        }

        fun clean(s: String) = s.filter { it.isDigit() }
        /**
         * A full 32-digit key gives eight groups of four.
         */
        fun groups(key: String) = clean(key).chunked(4)
        fun pretty(key: String) = groups(key).joinToString(" ")

        /** Friend token: SHA-256 of the key's digits, as lowercase hex. */
        fun tokenOf(key: String): String {
            // Non-digits are stripped before hashing, so a spaced key like "1234 5678" and its
            // plain digits give the same token.
            val d = MessageDigest.getInstance("SHA-256").digest(clean(key).toByteArray())
            // Each byte becomes exactly two hex characters, negative bytes included, so the
            // 32-byte digest always yields 64 characters.
            return d.joinToString("") { "%02x".format(it) }
        }

        /** Readable device name built from manufacturer and model. */
        fun deviceName(): String {
            val make = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val model = Build.MODEL
            // A model that already begins with the manufacturer is used alone, without a repeated
            // prefix.
            return if (model.startsWith(make, ignoreCase = true)) model else "$make $model"
        }

        /** Splits an 8-character id into two groups of four; other ids are returned as is. */
        fun prettyId(id: String) = if (id.length == 8) "${id.take(4)} ${id.drop(4)}" else id
    }
}
