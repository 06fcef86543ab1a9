/*
 * Checks syncing while signed in as Ann, with two tests. The first adds a book with a cover photo
 * and a page log, then uses syncUntil to advance WorkManager's delay and network watch by hand. It
 * then reads the stub server's copy of the account to confirm the book, log and cover arrived and
 * that nothing is left unsent. The second posts a book to the sync endpoint under another
 * account's key, saves that key in the app and recreates the activity. It then expects the book
 * both on screen and in the repository.
 */
package com.fenberia.margin

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import com.fenberia.margin.data.Shelf
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14: changes go up through SyncWorker run by WorkManager; a fresh phone pulls them down. */
@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {
    override fun prepare() = signIn("Ann")

    /** Lets WorkManager's delay pass and tells its network watch the network is there, until [done]. */
    private fun syncUntil(done: () -> Boolean) {
        // The !! makes the loop fail at once if no active network or capabilities are reported.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // At most 200 rounds, each 300 ms of looper time plus 50 ms of real sleep, so about 10
        // seconds of wall time before giving up.
        repeat(200) {
            if (done()) return
            // Advancing the main looper's clock lets WorkManager's scheduled delay elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // Only callbacks whose class name starts with androidx.work are touched. Each gets
            // onAvailable and then the current capabilities, so a network constraint can be seen
            // as met.
            shadowOf(cm).networkCallbacks.filter { it.javaClass.name.startsWith("androidx.work") }.forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!)
            }
            // The real sleep gives threads outside the main looper time to run the work.
            Thread.sleep(50)
        }
        // For diagnosis, the failure message includes the infos of the "sync" unique work and the
        // class names of the registered callbacks.
        throw AssertionError("sync didn't finish: " + androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get() + " callbacks " + shadowOf(cm).networkCallbacks.map { it.javaClass.name })
    }

    @Test
    fun changesGoUpAndComeDownOnAnotherPhone() {
        waitFor("Library")
        // Compressing a 600×900 bitmap to JPEG at quality 85 gives real image bytes for the cover
        // upload.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        runBlocking {
            val id = app.repo.add("Emma", "Jane Austen", 300, null, Shelf.READING, coverPhoto = photo)
            app.repo.logPage(id, 25)
        }
        val server = Stub.server.user(app.identity.token!!)!!
        // Waits until the server holds a book and a log and the repository counts zero unsent
        // changes, so the single() checks below see one settled state.
        syncUntil { server.books.isNotEmpty() && server.logs.isNotEmpty() && runBlocking { app.repo.unsent.first() } == 0 }
        val book = server.books.values.single()
        assertEquals("Emma" to 25, book.title to book.page)
        // The cover is stored under the server's /files/covers/ path, and the last check expects
        // the local book's coverUrl to be that same path.
        assertTrue(book.cover!!.startsWith("/files/covers/"))
        assertEquals(25, server.logs.values.single().toPage)
        assertEquals(book.cover, runBlocking { app.repo.books.first() }.single().coverUrl)
    }

    @Test
    fun aFreshPhonePullsTheLibraryOnStart() {
        // Another phone filled this account; this one starts with the key and an empty database.
        val (key, id) = otherAccount("Ann")
        // The book is sent under the other key, so it exists only on the server before the app
        // learns that key.
        http("POST", "/v1/sync", """{"books":[{"uid":"b","title":"Dune","pages":400,"shelf":"READING","page":12,"updatedAt":3}],"logs":[]}""", key)
        waitFor("Library")
        // Saving the key does not change the screen by itself, so the activity is recreated
        // afterwards for the app to start again with this account.
        app.identity.save(key, id, "Ann", ready = true)
        compose.activityRule.scenario.recreate()
        waitFor("Dune")
        assertEquals(listOf("Dune"), runBlocking { app.repo.books.first() }.map { it.title })
    }
}
