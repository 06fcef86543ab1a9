/*
 * Holds the signed-in profile, the friends list and connectivity as StateFlows, and wraps the
 * server calls made through Api. Every profile change goes through setMe, which updates the flow,
 * caches the JSON in Identity and stores the name there; on the next start the me flow is seeded
 * from that cache. Friend actions call the server and then refresh, and a mutex keeps refreshes
 * one at a time. A network callback flips online and starts SyncWorker, whose job calls push to
 * upload local covers and then the outbox. Reads such as refresh, refreshMe and pullLibrary
 * swallow failures and keep the last values, while create, restore, update and the friend actions
 * let errors propagate.
 */
package com.fenberia.margin.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val sdk = Build.VERSION.SDK_INT

/**
 * Account, friends and connectivity state, backed by the server API.
 * Reads that fail keep the last known values.
 */
class Social(private val context: Context, private val identity: Identity) {

    /**
     * Every call below goes through this, and its json config is reused for all encoding and
     * decoding.
     */
    val api = Api(identity)
    private val json get() = api.json

    private val _friends = MutableStateFlow(FriendsList())
    val friends: StateFlow<FriendsList> = _friends

    /**
     * Seeded from the cached profile JSON so a profile is there before any request; a missing or
     * unreadable cache gives null.
     */
    private val _me = MutableStateFlow(
        identity.cachedProfile?.let { runCatching { json.decodeFromString<Person>(it) }.getOrNull() }
    )
    val me: StateFlow<Person?> = _me

    /** Turns a server-relative path into a full URL. */
    fun avatarUrl(path: String?): String? = when {
        path == null -> null
        // Absolute URLs (http, which also matches https) pass through unchanged; a path like
        // /a/1.jpg gets api.base put in front.
        path.startsWith("http") -> path
        else -> "${api.base}$path"
    }

    /**
     * Starts from a direct capability check; the callback below updates it afterwards.
     */
    private val _online = MutableStateFlow(isOnline())
    val online: StateFlow<Boolean> = _online

    init {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // A new default network marks online and starts a sync run; on loss it re-checks, since
        // another network may still carry internet.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _online.value = true
                SyncWorker.kick(context)
            }
            override fun onLost(network: Network) {
                _online.value = isOnline()
            }
        })
    }

    private fun isOnline(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Online only when the active network reports internet capability; no active network gives
        // null, and that compares as false.
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun device() = DeviceIn(identity.deviceId, Identity.deviceName())

    /**
     * The one path for adopting a profile, so the flow, the cached JSON and Identity's stored name
     * stay in step.
     */
    private fun setMe(p: Person) {
        _me.value = p
        identity.cacheProfile(json.encodeToString(p))
        identity.rename(p.name)
    }

    // --- identity ---

    /** Registers a new account with a freshly made key. */
    suspend fun create(name: String) {
        // The key is made here, and only its token goes into the request body.
        val key = Identity.newKey()
        val body = json.encodeToString(RegisterIn(name.trim(), Identity.tokenOf(key), device()))
        val me = json.decodeFromString<Person>(api.call("POST", "/v1/register", body, false))
        identity.save(key, me.friendId, me.name, ready = false)
        setMe(me)
    }

    /** Restores an existing account on this device from its key. */
    suspend fun restore(key: String): Library {
        val clean = Identity.clean(key)
        // Cleaning first means separators don't count; a key of the wrong length is rejected
        // before any request.
        if (clean.length != Identity.DIGITS) throw ApiError(400, "A key has 32 digits")
        val body = json.encodeToString(RestoreIn(Identity.tokenOf(clean), device()))
        val got = json.decodeFromString<Restored>(
            api.call("POST", "/v1/restore", body, false)
        )
        identity.save(clean, got.me.friendId, got.me.name, ready = false)
        setMe(got.me)
        // The account's books and logs come back for the caller to apply locally.
        return Library(got.books, got.logs)
    }

    suspend fun refreshMe() {
        // No token means no account; any failure is swallowed so the cached profile stays.
        if (identity.token == null) return
        runCatching {
            setMe(json.decodeFromString(api.call("GET", "/v1/me")))
        }
    }

    /** Sends profile changes to the server and adopts the returned profile. */
    suspend fun update(name: String? = null, telegram: String? = null, instagram: String? = null) {
        // Only the name is trimmed; the other fields are sent as given.
        val body = json.encodeToString(PatchIn(name?.trim(), telegram, instagram))
        setMe(json.decodeFromString(api.call("PATCH", "/v1/me", body)))
    }

    suspend fun uploadAvatar(jpeg: ByteArray) {
        // This endpoint returns no profile, so the profile is read again, and a failed read keeps
        // the old one.
        api.call("PUT", "/v1/me/avatar", bytes = jpeg, type = "image/jpeg")
        refreshMe()
    }

    suspend fun removeAvatar() {
        api.call("DELETE", "/v1/me/avatar")
        refreshMe()
    }

    suspend fun forgetDevice(id: String) {
        // The server answers with the updated profile, which is adopted directly.
        setMe(json.decodeFromString(api.call("DELETE", "/v1/me/devices/$id")))
    }

    // --- friends ---

    /** One refresh at a time, so an answer fetched before an accept or a drop can't land after it. */
    private val refreshing = Mutex()

    suspend fun refresh() {
        if (identity.token == null) return
        refreshing.withLock {
            runCatching {
                // Without a token refresh does nothing, and on failure the last list stays.
                _friends.value = json.decodeFromString(api.call("GET", "/v1/friends"))  // only on success — keep cache otherwise
            }
        }
    }

    suspend fun find(friendId: String): Person? {
        // Input is normalised, so ab12-cd34 becomes AB12CD34; anything that isn't 8 characters
        // afterwards returns null without a request.
        val id = friendId.uppercase().filter { it.isLetterOrDigit() }
        if (id.length != 8) return null
        return try {
            json.decodeFromString(api.call("GET", "/v1/users/$id"))
        } catch (e: ApiError) {
            // A 404 means there is no such user; every other error propagates.
            if (e.code == 404) null else throw e
        }
    }

    suspend fun request(friendId: String): String {
        val status = json.decodeFromString<Status>(
            api.call("POST", "/v1/friends/$friendId/request", "{}")
        ).status
        // Friends are re-read so the new request shows, and the server's status string is returned
        // as is.
        refresh()
        return status
    }

    suspend fun accept(friendId: String) {
        api.call("POST", "/v1/friends/$friendId/accept", "{}")
        refresh()
    }

    suspend fun drop(friendId: String) {
        api.call("DELETE", "/v1/friends/$friendId")
        refresh()
    }

    @Serializable
    data class Found(
        val title: String, val author: String = "", val pages: Int? = null,
        val year: Int? = null, val isbn: String? = null,
        val cover: String? = null, val coverLarge: String? = null,
    )

    @Serializable private data class Results(val results: List<Found> = emptyList())
    @Serializable private data class CoverOut(val cover: String)

    /** Book search on the server. */
    suspend fun search(q: String): List<Found> =
        json.decodeFromString<Results>(
            api.call("GET", "/v1/search?q=${URLEncoder.encode(q.trim(), "UTF-8")}")
        ).results

    suspend fun uploadCover(bookUid: String, jpeg: ByteArray): String {
        return json.decodeFromString<CoverOut>(
            api.call("PUT", "/v1/covers/$bookUid", bytes = jpeg, type = "image/jpeg")
        ).cover
    }

    /** Uploads local covers, then the outbox. False when an upload fails. */
    suspend fun push(repo: Repo): Boolean {
        // With no account there is nothing to push, and true keeps the worker from retrying.
        if (identity.token == null) return true
        // local cover files go up first
        for (b in repo.localCovers()) {
            val path = b.coverUrl!!.removePrefix("file://")
            val file = File(path)
            // A cover file that is gone is skipped without failing the push.
            if (!file.exists()) continue
            val url = runCatching {
                uploadCover(bookUid = b.uid, jpeg = file.readBytes())
            }.getOrNull() ?: return false
            repo.coverUploaded(b.id, url)
        }
        val out = repo.outbox()
        // When the outbox is empty, no sync request is made.
        if (out.books.isEmpty() && out.sessions.isEmpty()) return true
        val sync = SyncIn(
            books = out.books.map {
                // The shelf is sent as its enum name string.
                BookDto(it.uid, it.title, it.author, it.pages, it.coverUrl,
                        it.shelf.name, it.page, it.addedAt, it.startedDay, it.finishedDay,
                        it.updatedAt, it.deleted)
            },
            logs = out.sessions.map {
                LogDto(it.uid, it.bookUid, it.fromPage, it.toPage, it.day, it.at, it.deleted)
            },
        )
        val result = runCatching {
            api.call("POST", "/v1/sync", json.encodeToString(sync))
        }
        // The outbox is reported as sent only after the server accepts the batch.
        if (result.isSuccess) repo.sent(out)
        return result.isSuccess
    }

    /** The server's copy of the library, or null when it can't be fetched. */
    suspend fun pullLibrary(): Library? {
        if (identity.token == null) return null
        return runCatching {
            json.decodeFromString<Library>(api.call("GET", "/v1/library"))
        }.getOrNull()
    }

    /**
     * Clears in-memory state only; the cached profile in Identity is not touched here.
     */
    fun clear() {
        _friends.value = FriendsList()
        _me.value = null
    }
}
