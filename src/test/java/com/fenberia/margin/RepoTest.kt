/*
 * Robolectric tests of Repo's commands and sync bookkeeping, with no UI. logPage clamps to the
 * book's length, moves the book between shelves and records sessions only going forward; moveTo
 * and remove adjust pages and leave a deletion in the outbox; add normalises its arguments per
 * shelf. restore rebuilds the library from a server Library, while outbox and sent track what
 * still has to go up. Social.push is checked with no account and with a key the server does not
 * know.
 */
package com.fenberia.margin

import com.fenberia.margin.data.BookDto
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Library
import com.fenberia.margin.data.LogDto
import com.fenberia.margin.data.Shelf
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the reading and sync jobs rest on: Repo's commands, its outbox, and Social.push. */
@RunWith(RobolectricTestRunner::class)
class RepoTest {
    /**
     * Today's epoch day, which started and finished days are compared against.
     */
    private val today = LocalDate.now().toEpochDay()
    private val repo get() = app.repo

    /**
     * This class does not extend AppTest, so each test points the app at the stub and reports
     * online itself.
     */
    @Before
    fun setUp() { Stub.point(); online(true) }

    private suspend fun book(id: Long) = repo.book(id).first()!!
    /**
     * Sessions as from/to pairs in the order they were logged, since the flow is newest first.
     */
    private suspend fun pages() = repo.sessions.first().map { it.fromPage to it.toPage }.reversed()

    @Test
    fun logPageClampsFinishesAndNeverLogsBackwards() = runBlocking {
        val id = repo.add("A", "", 300, null, Shelf.WANT)
        // The first log on a Want book moves it to Reading and sets its start day to today.
        repo.logPage(id, 120)
        assertEquals(Triple(Shelf.READING, 120, today), book(id).let { Triple(it.shelf, it.page, it.startedDay) })
        // Going back to page 100 lowers the page but records no session.
        repo.logPage(id, 100)
        assertEquals(100, book(id).page)
        // Page 350 is clamped to 300, which finishes the book; the session runs from 100 to 300.
        repo.logPage(id, 350)
        assertEquals(Triple(Shelf.FINISHED, 300, today), book(id).let { Triple(it.shelf, it.page, it.finishedDay) })
        assertEquals(listOf(0 to 120, 100 to 300), pages())
    }

    @Test
    fun moveToAndRemove() = runBlocking {
        val id = repo.add("A", "", 200, null, Shelf.READING, page = 50)
        // Finishing from page 50 records a 50→200 session.
        repo.moveTo(id, Shelf.FINISHED)
        assertEquals(listOf(50 to 200), pages())
        // Moving back to Reading resets the page to 0, clears the finish day and restarts today.
        repo.moveTo(id, Shelf.READING)
        assertEquals(Triple(0, null, today), book(id).let { Triple(it.page, it.finishedDay, it.startedDay) })
        repo.remove(id)
        assertTrue(repo.books.first().isEmpty())
        assertTrue(repo.sessions.first().isEmpty())
        // The book and its sessions are gone locally, but the outbox keeps a deleted row so the
        // server hears about it.
        assertTrue(repo.outbox().books.single().deleted)
    }

    @Test
    fun addFollowsTheShelf() = runBlocking {
        // The title is trimmed; on Finished the page becomes the full 120, ignoring 3, and both
        // days are today.
        val done = book(repo.add(" Done ", "", 120, null, Shelf.FINISHED, page = 3))
        assertEquals(listOf<Any?>("Done", 120, today, today), listOf(done.title, done.page, done.startedDay, done.finishedDay))
        // A Want book with 0 pages is stored as 1 page, its page 9 is clamped to 1, and it has no
        // start day.
        val want = book(repo.add("Want", "", 0, null, Shelf.WANT, page = 9))
        assertEquals(listOf<Any?>(1, 1, null), listOf(want.pages, want.page, want.startedDay))
        // On Reading, page 999 is clamped to the book's 300 pages.
        assertEquals(300, book(repo.add("Over", "", 300, null, Shelf.READING, page = 999)).page)
    }

    @Test
    fun restoreRelinksLogsAndMarksRowsSent() = runBlocking {
        repo.add("Old", "", 10, null, Shelf.WANT)
        // The restored library replaces local books; the unknown shelf LOST falls back to Want,
        // and the log for "gone" has no book, so it is dropped.
        repo.restore(Library(
            listOf(BookDto("u1", "Emma", pages = 300, shelf = "READING", page = 40, updatedAt = 5), BookDto("u2", "Odd", pages = 9, shelf = "LOST")),
            listOf(LogDto("l1", "u1", 0, 40, today, 5), LogDto("l2", "gone", 0, 9, today)),
        ))
        val books = repo.books.first()
        assertEquals(setOf("Emma" to Shelf.READING, "Odd" to Shelf.WANT), books.map { it.title to it.shelf }.toSet())
        // The one kept log is linked to Emma's local id, found through its uid u1.
        assertEquals(books.first { it.title == "Emma" }.id, repo.sessions.first().single().bookId)
        // Restored rows count as already sent, so the outbox is empty.
        assertTrue(repo.outbox().let { it.books.isEmpty() && it.sessions.isEmpty() })
    }

    @Test
    fun outboxHoldsChangesAndSentAcknowledgesWhatWasRead() = runBlocking {
        val a = repo.add("A", "", 300, null, Shelf.READING)
        val b = repo.add("B", "", 300, null, Shelf.READING)
        // Acknowledging the outbox that was just read clears both adds.
        repo.sent(repo.outbox())
        assertTrue(repo.outbox().books.isEmpty())
        repo.logPage(a, 10)
        repo.remove(b)
        val out = repo.outbox()
        assertEquals(setOf("A" to false, "B" to true), out.books.map { it.title to it.deleted }.toSet())
        assertEquals(listOf(10), out.sessions.map { it.toPage })
        // The sleep gives A's next change a later time than when the outbox was read, so sent does
        // not count that change as acknowledged.
        Thread.sleep(5)
        repo.logPage(a, 20)
        repo.sent(out)
        // A changed after the outbox was read, so it goes again; B's tombstone is gone.
        assertEquals(listOf("A"), repo.outbox().books.map { it.title })
        assertEquals(listOf(20), repo.outbox().sessions.map { it.toPage })
        // Two rows are still unsent: book A and its session to page 20.
        assertEquals(2, repo.unsent.first())
    }

    @Test
    fun pushWithNoAccountSendsNothing() = runBlocking {
        repo.add("A", "", 300, null, Shelf.WANT)
        assertNull(app.identity.token)
        // With no token, push returns true and sends nothing, so the book stays in the outbox.
        assertTrue(app.social.push(repo))
        assertEquals(1, repo.outbox().books.size)
    }

    @Test
    fun aFailedPushKeepsTheOutbox() = runBlocking {
        signIn("Ann")
        repo.add("A", "", 300, null, Shelf.WANT)
        // Replacing the key makes the server reject the token, so push returns false and the
        // outbox is kept.
        app.identity.save(Identity.newKey(), app.identity.friendId!!, "Ann", ready = true)
        assertFalse(app.social.push(repo))
        assertEquals(1, repo.outbox().books.size)
    }
}
