/*
 * Keeps the local book library and reading sessions, and the queue of local edits waiting to be
 * sent. Reads go out as flows from the DAO. Most commands load the current book row, write a copy
 * with `dirty = true` and a fresh `updatedAt`, and then call `changed()` to kick `SyncWorker`.
 * Sync code reads the dirty rows through `outbox()` and acknowledges them through `sent()` with
 * that same snapshot. `restore` and `wipe` clear both tables, sessions first, and do not kick the
 * worker.
 */
package com.fenberia.margin.data

import android.content.Context
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

class Repo(private val context: Context) {

    private val db = MarginDb.create(context)
    private val dao = db.dao()

    val books: Flow<List<Book>> = dao.books()
    val sessions: Flow<List<Session>> = dao.sessions()
    /**
     * Adds the unsent book count to the unsent session count, and emits again whenever either
     * count changes.
     */
    val unsent: Flow<Int> = combine(dao.unsentBooks(), dao.unsentSessions()) { b, s -> b + s }

    fun book(id: Long): Flow<Book?> = dao.book(id)

    private fun now() = System.currentTimeMillis()

    // Commands

    /** Moves the book to [toPage], logging a session when it advances; reaching the last page finishes it. */
    suspend fun logPage(bookId: Long, toPage: Int, finished: Boolean = false) {
        val b = dao.bookNow(bookId) ?: return
        // A request past the end is clamped: with 300 pages, `toPage` 350 becomes 300, and the
        // book then counts as done.
        val target = toPage.coerceIn(0, b.pages)
        val today = LocalDate.now().toEpochDay()
        val done = finished || target >= b.pages
        // Finishing early jumps to the last page: `finished = true` at page 120 of 300 gives `to =
        // 300`.
        val to = if (done) b.pages else target

        // Only forward progress logs a session, so moving back just rewrites `page`.
        if (to > b.page) {
            dao.insert(Session(bookId = b.id, bookUid = b.uid, fromPage = b.page, toPage = to, day = today))
        }
        // `startedDay` keeps its first value, while `finishedDay` is cleared whenever this update
        // does not finish the book.
        dao.update(b.copy(
            shelf = if (done) Shelf.FINISHED else Shelf.READING,
            page = to,
            startedDay = b.startedDay ?: today,
            finishedDay = if (done) today else null,
            updatedAt = now(), dirty = true,
        ))
        changed()
    }

    suspend fun add(title: String, author: String, pages: Int, cover: String?, shelf: Shelf, page: Int = 0, coverPhoto: ByteArray? = null): Long {
        val today = LocalDate.now().toEpochDay()
        // Page counts below one become 1, so a FINISHED book's page is at least 1.
        val total = pages.coerceAtLeast(1)
        val uid = newUid()
        // When photo bytes are given, the saved file's URL replaces `cover`.
        val coverUrl = if (coverPhoto != null) saveCover(uid, coverPhoto) else cover
        val book = Book(
            uid = uid, title = title.trim(), author = author.trim(), pages = total,
            coverUrl = coverUrl, shelf = shelf,
            page = if (shelf == Shelf.FINISHED) total else page.coerceIn(0, total),
            startedDay = if (shelf != Shelf.WANT) today else null,
            finishedDay = if (shelf == Shelf.FINISHED) today else null,
        )
        val id = dao.insert(book)
        changed(); return id
    }

    suspend fun moveTo(bookId: Long, shelf: Shelf) {
        val b = dao.bookNow(bookId) ?: return
        // Finishing goes through `logPage`, so the pages still unread are logged as a session.
        if (shelf == Shelf.FINISHED) { logPage(bookId, b.pages, finished = true); return }
        val today = LocalDate.now().toEpochDay()
        // Leaving FINISHED resets the page to 0. Moving to READING keeps an existing `startedDay`,
        // but uses today if it was null or the book was finished.
        dao.update(b.copy(
            shelf = shelf,
            page = if (b.shelf == Shelf.FINISHED && shelf != Shelf.FINISHED) 0 else b.page,
            startedDay = if (shelf == Shelf.READING) b.startedDay.takeIf { b.shelf != Shelf.FINISHED } ?: today else b.startedDay,
            finishedDay = null, updatedAt = now(), dirty = true,
        ))
        changed()
    }

    suspend fun remove(bookId: Long) {
        val b = dao.bookNow(bookId) ?: return
        // Sessions are deleted outright, while the book row stays, flagged `deleted` and dirty.
        dao.deleteSessionsOf(bookId)
        dao.update(b.copy(deleted = true, updatedAt = now(), dirty = true))
        changed()
    }

    // Sync plumbing

    suspend fun outbox() = Outbox(dao.dirtyBooks(), dao.dirtySessions())

    suspend fun sent(out: Outbox) {
        // Each row is acknowledged with the updatedAt captured when the outbox was read.
        out.books.forEach { dao.bookSent(it.uid, it.updatedAt) }
        out.sessions.forEach { dao.sessionSent(it.uid, it.updatedAt) }
        dao.purgeBooks()
        dao.purgeSessions()
    }

    data class Outbox(val books: List<Book>, val sessions: List<Session>)

    suspend fun restore(lib: Library): Unit = withContext(Dispatchers.IO) {
        /**
         * Sessions are cleared before books, and the restored rows come in not dirty.
         */
        dao.clearSessions(); dao.clearBooks()
        /**
         * Restored books get new local ids, so this map links each session's `bookUid` to its new
         * `bookId`.
         */
        val idByUid = HashMap<String, Long>()
        /**
         * Shelf names that don't parse fall back to WANT.
         */
        lib.books.forEach { e ->
            val id = dao.insert(Book(
                uid = e.uid, title = e.title, author = e.author, pages = e.pages, coverUrl = e.cover,
                shelf = runCatching { Shelf.valueOf(e.shelf) }.getOrDefault(Shelf.WANT),
                page = e.page, addedAt = e.addedAt, startedDay = e.startedDay, finishedDay = e.finishedDay,
                updatedAt = e.updatedAt, dirty = false,
            ))
            idByUid[e.uid] = id
        }
        dao.insertSessions(lib.logs.mapNotNull { e ->
            val bid = idByUid[e.bookUid] ?: return@mapNotNull null
            Session(uid = e.uid, bookId = bid, bookUid = e.bookUid,
                fromPage = e.fromPage, toPage = e.toPage, day = e.day, at = e.at, dirty = false)
        })
    }

    // Photo covers

    suspend fun localCovers(): List<Book> =
        withContext(Dispatchers.IO) { dao.allBooks().filter { it.coverUrl?.startsWith("file://") == true } }

    /**
     * Unlike the other edits, this one does not call `changed()`.
     */
    suspend fun coverUploaded(bookId: Long, path: String) {
        val b = dao.bookNow(bookId) ?: return
        dao.update(b.copy(coverUrl = path, updatedAt = now(), dirty = true))
    }

    suspend fun saveCover(uid: String, jpeg: ByteArray): String = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "covers").apply { mkdirs() }
        // The timestamp in the name gives each save its own file, even for the same uid.
        File(dir, "$uid-${System.currentTimeMillis()}.jpg").also { it.writeBytes(jpeg) }
            .let { "file://${it.absolutePath}" }
    }

    suspend fun setCover(bookId: Long, jpeg: ByteArray) {
        val b = dao.bookNow(bookId) ?: return
        val url = saveCover(b.uid, jpeg)
        dao.update(b.copy(coverUrl = url, updatedAt = now(), dirty = true))
        changed()
    }

    suspend fun setPages(bookId: Long, pages: Int) {
        val b = dao.bookNow(bookId) ?: return
        // The page count never drops below the current page: at page 150, asking for 100 gives
        // 150.
        dao.update(b.copy(pages = pages.coerceAtLeast(maxOf(1, b.page)), updatedAt = now(), dirty = true))
        changed()
    }

    suspend fun wipe(): Unit = withContext(Dispatchers.IO) { dao.clearSessions(); dao.clearBooks() }

    /**
     * The library is empty only when there are no books and no dirty books.
     */
    suspend fun isEmpty(): Boolean =
        withContext(Dispatchers.IO) { dao.allBooks().isEmpty() && dao.dirtyBooks().isEmpty() }

    private fun changed() { SyncWorker.kick(context) }
}
