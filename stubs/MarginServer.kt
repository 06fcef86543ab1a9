// Stand-in for Margin's server and update site, which can't be had here: a small working HTTP server
// (JDK com.sun.net.httpserver) doing what the app calls, with its state in memory. Tests and the
// README's start command run it on 127.0.0.1; `margin.api` and `margin.updates` point the app at it.
package com.fenberia.margin.stub

import com.fenberia.margin.data.BookDto
import com.fenberia.margin.data.DeviceSeen
import com.fenberia.margin.data.FriendsList
import com.fenberia.margin.data.Library
import com.fenberia.margin.data.LogDto
import com.fenberia.margin.data.Person
import com.fenberia.margin.data.Reading
import com.fenberia.margin.data.Social.Found
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MarginServer(
    /** The APK served as the update, and the manifest offering it. */
    var apk: File = File("target/resources.ap_"),
    var latest: String = """{"versionCode": 3, "version": "2.1", "size": "2 MB", "notes": "", "url": "/download/Margin.apk"}""",
    books: File = File("stubs/books.json"),
) {
    class Http(val code: Int, message: String) : Exception(message)

    @Serializable private class Results(val results: List<Found>)
    @Serializable private class Restored(val me: Person, val books: List<BookDto>, val logs: List<LogDto>)
    @Serializable private class Status(val status: String)
    @Serializable private class Cover(val cover: String)
    @Serializable private class Sync(val books: List<BookDto> = emptyList(), val logs: List<LogDto> = emptyList())

    class User(val token: String, val friendId: String, var name: String, val createdAt: Long) {
        var telegram: String? = null
        var instagram: String? = null
        var avatar: String? = null
        val devices = LinkedHashMap<String, DeviceSeen>()
        val books = LinkedHashMap<String, BookDto>()
        val logs = LinkedHashMap<String, LogDto>()
        /** Friend ID to the friendship's start, epoch seconds. */
        val friends = HashMap<String, Long>()
    }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val catalogue: List<Found> = json.decodeFromString(books.readText())
    private val users = LinkedHashMap<String, User>()
    private val byId = HashMap<String, User>()
    /** Pending requests, from one Friend ID to another. */
    private val requests = LinkedHashSet<Pair<String, String>>()
    private val files = HashMap<String, ByteArray>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): MarginServer {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val (code, type, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Http) {
                Triple(e.code, "application/json", """{"error": ${json.encodeToString(e.message.orEmpty())}}""".toByteArray())
            } catch (e: Exception) {
                Triple(400, "application/json", """{"error": "Bad request"}""".toByteArray())
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The account behind a key's token, as a second phone or a test would look it up. */
    fun user(token: String): User? = synchronized(this) { users[token] }

    private fun now() = System.currentTimeMillis() / 1000

    private fun route(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val input = ex.requestBody.readBytes()
        val parts = path.trim('/').split('/')
        fun ok(body: String) = Triple(200, "application/json", body.toByteArray())
        fun obj() = json.parseToJsonElement(input.decodeToString()).jsonObject
        fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

        when {
            method == "GET" && path == "/download/latest.json" -> return ok(latest)
            method == "GET" && path == "/download/Margin.apk" -> return Triple(200, "application/vnd.android.package-archive", apk.readBytes())
            method == "GET" && path.startsWith("/files/") ->
                return Triple(200, "image/jpeg", files[path] ?: throw Http(404, "No such file"))
            method == "POST" && path == "/v1/register" -> {
                val o = obj()
                val token = o.str("token") ?: throw Http(400, "A token is needed")
                val name = o.str("name")?.trim().orEmpty()
                if (name.isEmpty()) throw Http(400, "A name is needed")
                if (token in users) throw Http(409, "This key already has an account")
                val u = User(token, newFriendId(), name, now())
                users[token] = u; byId[u.friendId] = u
                seen(u, o["device"]?.jsonObject?.str("id"), o["device"]?.jsonObject?.str("name"))
                return ok(json.encodeToString(person(u, u)))
            }
            method == "POST" && path == "/v1/restore" -> {
                val o = obj()
                val u = users[o.str("token")] ?: throw Http(404, "No account has this key. Check the digits and try again.")
                seen(u, o["device"]?.jsonObject?.str("id"), o["device"]?.jsonObject?.str("name"))
                return ok(json.encodeToString(Restored(person(u, u), live(u).books, live(u).logs)))
            }
        }

        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = users[token] ?: throw Http(401, "Sign in again")
        seen(me, ex.requestHeaders.getFirst("X-Device-Id"), ex.requestHeaders.getFirst("X-Device-Name"))
        fun meOut() = ok(json.encodeToString(person(me, me)))
        fun other(id: String) = byId[id.uppercase()] ?: throw Http(404, "No one has this ID")

        return when {
            method == "GET" && path == "/v1/me" -> meOut()
            method == "PATCH" && path == "/v1/me" -> {
                val o = obj()
                o.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { me.name = it }
                if ("telegram" in o) me.telegram = o.str("telegram")?.takeIf { it.isNotBlank() }
                if ("instagram" in o) me.instagram = o.str("instagram")?.takeIf { it.isNotBlank() }
                meOut()
            }
            method == "PUT" && path == "/v1/me/avatar" -> { me.avatar = store("avatars", me.friendId, input); meOut() }
            method == "DELETE" && path == "/v1/me/avatar" -> { me.avatar = null; meOut() }
            method == "DELETE" && parts.size == 4 && path.startsWith("/v1/me/devices/") -> { me.devices.remove(parts[3]); meOut() }
            method == "GET" && path == "/v1/friends" -> ok(json.encodeToString(FriendsList(
                friends = me.friends.keys.mapNotNull { byId[it] }.map { person(it, me) },
                incoming = requests.filter { it.second == me.friendId }.mapNotNull { byId[it.first] }.map { person(it, me) },
                outgoing = requests.filter { it.first == me.friendId }.mapNotNull { byId[it.second] }.map { person(it, me) },
            )))
            method == "GET" && parts.size == 3 && path.startsWith("/v1/users/") -> ok(json.encodeToString(person(other(parts[2]), me)))
            method == "POST" && parts.size == 4 && parts[1] == "friends" && parts[3] == "request" -> {
                val them = other(parts[2])
                if (them === me) throw Http(400, "That's your own ID")
                when {
                    them.friendId in me.friends -> {}
                    requests.remove(them.friendId to me.friendId) -> befriend(me, them)
                    else -> requests.add(me.friendId to them.friendId)
                }
                ok(json.encodeToString(Status(status(them, me) ?: "none")))
            }
            method == "POST" && parts.size == 4 && parts[1] == "friends" && parts[3] == "accept" -> {
                val them = other(parts[2])
                if (!requests.remove(them.friendId to me.friendId)) throw Http(404, "No request from them")
                befriend(me, them)
                ok(json.encodeToString(Status("friends")))
            }
            method == "DELETE" && parts.size == 3 && parts[1] == "friends" -> {
                val them = other(parts[2])
                me.friends.remove(them.friendId); them.friends.remove(me.friendId)
                requests.remove(me.friendId to them.friendId); requests.remove(them.friendId to me.friendId)
                ok(json.encodeToString(Status("none")))
            }
            method == "GET" && path == "/v1/search" -> {
                val q = URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("q=").substringBefore('&'), "UTF-8").trim().lowercase()
                val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
                ok(json.encodeToString(Results(catalogue.filter { f ->
                    val text = "${f.title} ${f.author} ${f.isbn.orEmpty()}".lowercase()
                    words.isNotEmpty() && words.all { it in text }
                })))
            }
            method == "PUT" && parts.size == 3 && parts[1] == "covers" -> ok(json.encodeToString(Cover(store("covers", parts[2], input))))
            method == "POST" && path == "/v1/sync" -> {
                val sync = json.decodeFromString<Sync>(input.decodeToString())
                // Upsert by uid: the newer change wins, deleted flags are kept.
                sync.books.forEach { b -> if ((me.books[b.uid]?.updatedAt ?: Long.MIN_VALUE) <= b.updatedAt) me.books[b.uid] = b }
                sync.logs.forEach { l -> if ((me.logs[l.uid]?.at ?: Long.MIN_VALUE) <= l.at) me.logs[l.uid] = l }
                ok("{}")
            }
            method == "GET" && path == "/v1/library" -> ok(json.encodeToString(live(me)))
            else -> throw Http(404, "Not found")
        }
    }

    private fun newFriendId(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val id = String(CharArray(8) { chars[random.nextInt(chars.length)] })
            if (id !in byId) return id
        }
    }

    private fun seen(u: User, id: String?, name: String?) {
        if (id == null) return
        val first = u.devices[id]?.firstSeen ?: now()
        u.devices[id] = DeviceSeen(id, name ?: u.devices[id]?.name ?: "Phone", first, now())
    }

    private fun befriend(a: User, b: User) { val t = now(); a.friends[b.friendId] = t; b.friends[a.friendId] = t }

    private fun store(kind: String, name: String, bytes: ByteArray): String =
        "/files/$kind/$name-${files.size}.jpg".also { files[it] = bytes }

    private fun live(u: User) = Library(u.books.values.filter { !it.deleted }, u.logs.values.filter { !it.deleted })

    /** How [viewer] stands with [u]: "friends", "incoming" (u asked viewer), "outgoing", or none. */
    private fun status(u: User, viewer: User): String? = when {
        u.friendId in viewer.friends -> "friends"
        (u.friendId to viewer.friendId) in requests -> "incoming"
        (viewer.friendId to u.friendId) in requests -> "outgoing"
        else -> null
    }

    /** [u] as [viewer] sees them: totals for anyone, days and reading for themselves and friends. */
    private fun person(u: User, viewer: User): Person {
        val lib = live(u)
        val close = u === viewer || u.friendId in viewer.friends
        val days = lib.logs.groupBy { it.day }.mapValues { (_, l) -> l.sumOf { (it.toPage - it.fromPage).coerceAtLeast(0) } }
        val lastRead = lib.logs.groupBy { it.bookUid }.mapValues { (_, l) -> l.maxOf { it.at } }
        val reading = lib.books.filter { it.shelf == "READING" }.maxByOrNull { lastRead[it.uid] ?: it.updatedAt }
        return Person(
            friendId = u.friendId, name = u.name, createdAt = u.createdAt, avatar = u.avatar,
            telegram = u.telegram, instagram = u.instagram,
            reading = reading?.takeIf { close }?.let { Reading(it.title, it.author, it.cover, it.page, it.pages) },
            booksFinished = lib.books.count { it.shelf == "FINISHED" }, pagesTotal = days.values.sum(),
            days = if (close) days.mapKeys { it.key.toString() } else emptyMap(),
            since = viewer.friends[u.friendId], status = if (u === viewer) null else status(u, viewer),
            devices = if (u === viewer) u.devices.values.toList() else emptyList(),
        )
    }
}

/** Runs the stand-in alone: prints its address and serves until stopped. */
fun main() {
    val s = MarginServer().start()
    println(s.url)
    Thread.currentThread().join()
}
