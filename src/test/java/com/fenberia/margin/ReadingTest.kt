/*
 * UI tests of the reading flows, run against the HTTP stub after sign-in: searching and adding a
 * book, adding one by hand with a cover photo, shelf summaries, a book's page and its shelf moves,
 * logging pages by dragging, by typing a page and by finishing, and the Today and Stats screens.
 * Many tests seed books and logs straight through the repo to skip UI steps. The helpers read the
 * repo's flows with runBlocking, so assertions can check stored state behind what the screen
 * shows.
 */
package com.fenberia.margin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Shelf
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 9: add a book, shelves, a book's page, logging pages, Today and Stats. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest : AppTest() {
    override fun prepare() = signIn("Ann")

    /**
     * Takes the first value the books flow emits, which is the stored list at that moment.
     */
    private fun books(): List<Book> = runBlocking { app.repo.books.first() }
    /**
     * Seeds a book with the author "Someone" and no cover; page defaults to 0.
     */
    private fun add(title: String, pages: Int, shelf: Shelf, page: Int = 0) =
        runBlocking { app.repo.add(title, "Someone", pages, null, shelf, page) }
    /**
     * Only text fields inside a dialog are counted, so the search field behind the sheet is
     * skipped; in the hand-entry sheet, index 2 is the page count.
     */
    private fun sheetField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    /**
     * Goes from Library to Add and types the query; there is no submit, so results depend on
     * searching as the text changes.
     */
    private fun search(q: String) {
        waitFor("Library"); click("Library")
        waitFor("Add"); click("Add")
        waitFor("Add a book")
        compose.onNode(hasSetTextAction()).performTextInput(q)
    }

    @Test
    fun addFromSearch() {
        search("austen")
        waitFor("Pride and Prejudice")
        waitFor("Persuasion")
        click("Pride and Prejudice")
        waitFor("Add to library")
        click("Add to library")
        // The search result carried 432 pages, and the new book lands on Reading at page 0, which
        // shows as "No pages yet".
        waitFor("No pages yet")
        val b = books().single()
        assertEquals("Pride and Prejudice" to 432, b.title to b.pages)
        assertEquals(Shelf.READING, b.shelf)
    }

    @Test
    fun typingOnDuringASearchShowsNoError() {
        search("austen")
        // The first search stays in flight while the stub is held.
        val release = holdStub()
        // Advancing the test clock and sleeping lets the first search start and block in the stub
        // before more text is typed.
        compose.mainClock.advanceTimeBy(400)
        Thread.sleep(300)
        compose.onNode(hasSetTextAction()).performTextInput(" pride")
        // The hint echoes the whole new query, which shows the screen has moved on to the longer
        // text.
        waitFor("\"austen pride\", with the pages in your copy")
        release.countDown()
        Thread.sleep(300)
        waitFor("Pride and Prejudice")
        // Once the held request is released, the outcome of the stale first search must not
        // surface as an error.
        assertTrue(screenText().none { it.startsWith("Couldn't search") })
    }

    @Test
    fun addByHandWithACoverPhoto() {
        search("My own book")
        waitFor("No books found. Try the author too, or add it by hand.")
        click("Add it by hand")
        waitFor("Add to library")
        // Add to library is disabled with empty fields and again with 0 pages; 120 pages enables
        // it.
        compose.onNode(hasText("Add to library") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        sheetField(2).performTextInput("0")
        compose.onNodeWithText("Add to library").assertIsNotEnabled()
        sheetField(2).performTextClearance()
        sheetField(2).performTextInput("120")
        compose.onNodeWithText("Add to library").assertIsEnabled()

        val photo = File(app.cacheDir, "photo.png")
        // The source photo is a 1200×1200 square, while the stored cover decodes at 600×900, so
        // covers are cropped and scaled to a 2:3 portrait.
        photo.outputStream().use { Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Add cover")
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("Change cover")
        click("Add to library")
        waitFor("1 books, 120 pages to go.")
        val b = books().single()
        assertEquals(120, b.pages)
        val jpeg = BitmapFactory.decodeFile(b.coverUrl!!.removePrefix("file://"))
        assertEquals(600 to 900, jpeg.width to jpeg.height)
    }

    @Test
    fun shelves() {
        add("Long", 300, Shelf.READING, 120)
        add("Short", 200, Shelf.READING)
        add("Later", 250, Shelf.WANT)
        add("Done", 100, Shelf.FINISHED)
        waitFor("Library"); click("Library")
        // Reading shelf: Long has 300 - 120 = 180 pages left and Short has 200, so 380 to go; Long
        // at 120 of 300 is 40%.
        waitFor("2 books, 380 pages to go.")
        compose.onNodeWithText("120 pages read, 40%").assertExists()
        compose.onNodeWithText("No pages yet").assertExists()
        click("Want to read")
        waitFor("1 books, 250 pages to go.")
        click("Finished")
        // The Finished shelf reports pages read instead of pages to go.
        waitFor("1 books, 100 pages read.")
        val d = LocalDate.now()
        compose.onAllNodesWithText("${com.fenberia.margin.data.Period.month(d)} ${d.year}", substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun bookPage() {
        add("Emma", 474, Shelf.WANT)
        waitFor("Library"); click("Library")
        waitFor("Want to read"); click("Want to read")
        waitFor("Emma"); click("Emma")
        // 474 pages at 30 a day is 15.8 days, shown rounded up to about 16.
        waitFor("On your want to read list. At 30 pages a day it takes about 16 days.")
        click("Start reading")
        waitFor("Pages each day")
        compose.onNodeWithText("474 pages left").assertExists()
        click("Finished")
        waitFor("Read it again")
        // Marking the book finished sets its page to the full 474.
        assertEquals(Shelf.FINISHED to 474, books().single().let { it.shelf to it.page })
        click("Read it again")
        waitFor("Log pages")
        click("Remove")
        // Removing needs a second tap on "Sure?" before the book is deleted.
        click("Sure?")
        waitFor("Books you'd like to read next go here.")
        assertTrue(books().isEmpty())
    }

    @Test
    fun logPages() {
        add("Emma", 300, Shelf.READING)
        waitFor("Log pages"); click("Log pages")
        waitFor("Drag across the pages you read")
        // The drag mirrors the grid layout: the blocks start 58 dp from the left, ten blocks share
        // the width left after 82 dp, and the first row sits 24 dp below the hint; if the padding
        // changes, the drag misses.
        val density = compose.density.density
        val top = compose.onNodeWithText("Drag across the pages you read").fetchSemanticsNode().boundsInRoot.bottom + 24 * density
        val left = 58 * density
        val cell = (compose.onRoot().fetchSemanticsNode().size.width - 82 * density) / 10
        compose.onRoot().performTouchInput {
            // Dragging from the middle of block 0 to the middle of block 4 covers five blocks, one
            // page each, hence "Save 5 pages".
            down(Offset(left + cell / 2, top + 10 * density))
            moveTo(Offset(left + cell * 4.5f, top + 10 * density))
            up()
        }
        waitFor("Save 5 pages"); click("Save 5 pages")
        waitFor("5 today")
        assertEquals(5, books().single().page)

        click("Log pages")
        waitFor("Type a page"); click("Type a page")
        waitFor("I'm on page")
        // Typing page 3 while already at page 5 keeps Save disabled; page 50 is accepted as 45 new
        // pages.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("3")
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("50")
        waitFor("45 pages")
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        waitFor("50 today")

        click("Log pages")
        // Finishing logs the remaining 300 - 50 = 250 pages.
        waitFor("Finished the book"); click("Finished the book")
        waitFor("Nothing on the go")
        assertEquals(Shelf.FINISHED to 300, books().single().let { it.shelf to it.page })
        // The sessions flow is newest first, so it is reversed to read in the order the pages were
        // logged.
        assertEquals(listOf(5, 45, 250), runBlocking { app.repo.sessions.first() }.map { it.pages }.reversed())
    }

    @Test
    fun today() {
        add("Old", 300, Shelf.READING)
        add("New", 300, Shelf.READING)
        runBlocking { app.repo.logPage(books().first { it.title == "Old" }.id, 12) }
        waitFor("12 today")
        compose.onNodeWithText("1 day in a row").assertExists()
        compose.onNodeWithText("2 books").assertExists()
        // "12" appears twice because today's figure and this week's total are equal.
        compose.onAllNodesWithText("12").fetchSemanticsNodes().size.let { assertEquals(2, it) } // today and this week
        click("Log pages")
        waitFor("Old", substring = false)
        compose.onNodeWithText("Drag across the pages you read").assertExists()
        // Log pages opens on the book read today, and the next page after 12 is 13; the
        // exact-match wait keeps "Old" from matching inside other text.
        compose.onNodeWithText("One block, one page. Started at page 13.").assertExists()
    }

    @Test
    fun stats() {
        add("Emma", 300, Shelf.READING)
        runBlocking { app.repo.logPage(books().single().id, 70) }
        waitFor("Stats"); click("Stats")
        waitFor("This week")
        waitFor("70")
        compose.onNodeWithText("Streak: 1 days").assertExists()
        compose.onNode(hasContentDescriptionExactly("Earlier")).performClick()
        // Earlier moves to the previous week, which has no pages; Later comes back before the Year
        // view shows this year's 70.
        waitFor("0")
        compose.onNode(hasContentDescriptionExactly("Later")).performClick()
        click("Year")
        waitFor("${LocalDate.now().year}")
        compose.onNodeWithText("70").assertExists()
        compose.onNodeWithText("Pages each month").assertExists()
    }
}
