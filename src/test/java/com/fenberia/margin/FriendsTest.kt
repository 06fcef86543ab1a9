/*
 * Drives the Friends screens of the app against the stub server, with the other accounts
 * registered and acting through direct HTTP calls. prepare signs Ann in on the app and registers
 * Bea before the activity starts, so each test begins with one other account that is not yet a
 * friend. read posts a book and today's log for another account, and befriend has that account
 * request Ann and the app accept. Tests check the screen text, the stub server's stored users and
 * the social state in the app.
 */
package com.fenberia.margin

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Person
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 12, with friends made on other phones straight on the stub. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest : AppTest() {
    /**
     * Today's epoch day, used as the day of every log that read posts.
     */
    private val today = LocalDate.now().toEpochDay()
    /**
     * Bea's key and Friend ID, as returned by otherAccount.
     */
    lateinit var bea: Pair<String, String>

    override fun prepare() {
        signIn("Ann")
        bea = otherAccount("Bea")
    }

    /**
     * Ann's Friend ID; it is set once signIn has finished in prepare.
     */
    private val me get() = app.identity.friendId!!
    /**
     * The title doubles as the book's uid and the base of the log uid, so each title is one book.
     * A single log from page 0 counts exactly the given pages as read today.
     */
    private fun read(key: String, pages: Int, title: String = "Dune") = http("POST", "/v1/sync",
        """{"books":[{"uid":"$title","title":"$title","pages":400,"shelf":"READING","page":$pages,"updatedAt":1}],
            "logs":[{"uid":"$title-$today","bookUid":"$title","fromPage":0,"toPage":$pages,"day":$today,"at":1}]}""", key)
    /**
     * The other account requests Ann on the stub, then the app accepts through Social.accept, so
     * both sides end up as friends.
     */
    private fun befriend(key: String, id: String) {
        http("POST", "/v1/friends/$me/request", "{}", key)
        runBlocking { app.social.accept(id) }
    }

    @Test
    fun friendsTab() {
        // Setup: Bea and Cal send requests to Ann, and Ann requests Dan, which gives two incoming
        // requests and one outgoing.
        val (calKey, calId) = otherAccount("Cal")
        val (_, danId) = otherAccount("Dan")
        read(bea.first, 30)
        http("POST", "/v1/friends/$me/request", "{}", bea.first)
        http("POST", "/v1/friends/$me/request", "{}", calKey)
        runBlocking { app.social.request(danId) }
        waitFor("Friends"); click("Friends")
        waitFor("Friend requests")
        compose.onNodeWithText("Cal").assertExists()
        compose.onAllNodes(androidx.compose.ui.test.hasText("Accept") and androidx.compose.ui.test.hasClickAction())[0].performClick() // Bea's
        // Waits on the stub's record of Bea's friends, not on the screen, so the acceptance is
        // known to have reached the server.
        compose.waitUntil(10_000) { Stub.server.user(Identity.tokenOf(bea.first))!!.friends.containsKey(me) }
        waitFor("Pages read. Tap a name to open their profile.")
        click("Decline")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Cal")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Sent requests").assertExists()
        click("Cancel")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Dan")).fetchSemanticsNodes().isEmpty() }
        // After the decline and the cancel, a fresh refresh must hold no requests either way and
        // Bea as the only friend.
        assertTrue(runBlocking { app.social.refresh(); app.social.friends.value }.let { it.incoming.isEmpty() && it.outgoing.isEmpty() && it.friends.size == 1 })
        // Declining leaves Cal with no entry for Ann on the server.
        assertNull(Stub.server.user(Identity.tokenOf(calKey))!!.friends[me])

        // The board: Bea's 30 pages ahead of you; stepping back a week finds no one reading.
        val text = screenText()
        assertTrue(text.indexOf("Bea") < text.indexOf("You"))
        compose.onNodeWithText("30").assertExists()
        // Bea's log is dated today, so the 30 pages still show on the Today board.
        click("Today")
        compose.onNodeWithText("30").assertExists()
        click("Week")
        compose.onNode(hasContentDescriptionExactly("Earlier")).performClick()
        // A week earlier holds none of her pages, so the 30 disappears.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("30")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun tiesPutFriendsFirst() {
        // Bea reads first, so no list the app fetched holds her without her pages.
        read(bea.first, 20)
        // Bea's 20 pages are synced before the friendship, so the board's first fetch already
        // holds her pages.
        befriend(bea.first, bea.second)
        runBlocking {
            val id = app.repo.add("Emma", "", 300, null, com.fenberia.margin.data.Shelf.READING)
            app.repo.logPage(id, 20)
        }
        waitFor("Friends"); click("Friends")
        waitFor("Pages read. Tap a name to open their profile.")
        val text = screenText()
        // Both have 20 pages. dropWhile skips everything before rank "1", and filtering out "
        // pages" leaves rank, initial, name and pages per row, with Bea ahead of You.
        assertEquals(listOf("1", "B", "Bea", "20", "2", "A", "You", "20"), text.dropWhile { it != "1" }.filter { it != " pages" }.take(8))
    }

    @Test
    fun emptyStateSharesMyId() {
        waitFor("Friends"); click("Friends")
        waitFor("No friends yet")
        // The empty state shows Ann's ID in its pretty form.
        compose.onNodeWithText(Identity.prettyId(me)).assertExists()
        click("Share my ID")
        // Sharing goes through a chooser, so the actual share intent is the one inside
        // EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Add me on Margin. My Friend ID is ${Identity.prettyId(me)}", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun addFriend() {
        waitFor("Add a friend to compare pages"); click("Add a friend to compare pages", substring = true)
        waitFor("Their Friend ID")
        val field = compose.onNode(hasSetTextAction())
        // An ID no account has must give the not-found message.
        field.performTextInput("zzzz2222")
        waitFor("No one has this ID. Check it and try again.")
        field.performTextClearance()
        // A lower-case ID with a dash after every four characters must still find Bea.
        field.performTextInput(bea.second.lowercase().chunked(4).joinToString("-"))
        waitFor("Bea")
        click("Add friend")
        waitFor("Cancel request")
        assertEquals(listOf(bea.second), runBlocking { app.social.friends.value.outgoing.map { it.friendId } })
        click("Cancel request")
        compose.waitUntil(10_000) { app.social.friends.value.outgoing.isEmpty() }
        // After the cancel, Bea requests Ann herself, so looking her up again offers Accept
        // instead of Add.
        http("POST", "/v1/friends/$me/request", "{}", bea.first)
        field.performTextClearance()
        field.performTextInput(bea.second)
        waitFor("Accept request")
        click("Accept request")
        waitFor("Friends")
        // find must return Bea; the check then compares Ann's ID with the only key in Bea's
        // friends on the server.
        assertEquals(me, runBlocking { app.social.find(bea.second) }!!.let { Stub.server.user(Identity.tokenOf(bea.first))!!.friends.keys.single() })
    }

    @Test
    fun editingAnIdDuringALookupShowsNoError() {
        waitFor("Add a friend to compare pages"); click("Add a friend to compare pages", substring = true)
        waitFor("Their Friend ID")
        // The stub is held, so the lookup started by typing stays pending until release.
        val release = holdStub()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput(bea.second)
        waitFor("Looking", substring = true)
        Thread.sleep(300)
        // Clearing the field mid-lookup must drop the "Looking" text at once.
        field.performTextClearance()
        compose.waitUntil(5_000) { screenText().none { it.startsWith("Looking") } }
        // The late answer then arrives; the sleep and the idle wait let it land before the check
        // that no connection error is shown.
        release.countDown()
        Thread.sleep(300)
        compose.waitForIdle()
        assertTrue(screenText().none { it.startsWith("Can't reach Margin") })
    }

    @Test
    fun leavingDuringARemovalGoesBackOnce() {
        befriend(bea.first, bea.second)
        waitFor("Friends"); click("Friends")
        waitFor("Bea"); click("Bea")
        waitFor("Remove friend"); click("Remove friend")
        // Holding the stub keeps the removal pending while back is pressed.
        val release = holdStub()
        click("Tap again to remove Bea")
        Thread.sleep(300)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { screenText().none { it == "Tap again to remove Bea" } }
        release.countDown()
        Thread.sleep(300)
        // Once released, the app must land on the friends board, not a screen further back.
        waitFor("Pages read. Tap a name to open their profile.")
    }

    @Test
    fun profile() {
        befriend(bea.first, bea.second)
        // Bea sets her Telegram and Instagram names on the server, which the profile then shows as
        // links.
        http("PATCH", "/v1/me", """{"telegram":"bea_reads","instagram":"bea.ig"}""", bea.first)
        read(bea.first, 40, "Dune")
        runBlocking {
            val id = app.repo.add("Emma", "", 300, null, com.fenberia.margin.data.Shelf.READING)
            app.repo.logPage(id, 10)
        }
        waitFor("Friends"); click("Friends")
        waitFor("Bea"); click("Bea")
        waitFor("Friend ID")
        click("Copy ID")
        assertEquals(bea.second, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Telegram  @bea_reads")
        assertEquals("https://t.me/bea_reads", shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText("Instagram  @bea.ig").assertExists()
        compose.onNodeWithText("Reading now").assertExists()
        compose.onNodeWithText("Page 40 of 400").assertExists()
        // Bea's 40 pages against Ann's 10 make her 30 ahead.
        waitFor("Bea is 30 pages ahead.")
        click("Week")
        waitFor("Bea is 30 pages ahead.")
        compose.onNodeWithText("Pages each day").assertExists()
        click("Remove friend")
        click("Tap again to remove Bea")
        waitFor("No friends yet")
        // The removal must reach the server, leaving Bea with no friends.
        assertTrue(Stub.server.user(Identity.tokenOf(bea.first))!!.friends.isEmpty())
    }

    @Test
    fun findNormalisesAndUnknownIsNull() = runBlocking {
        // The lookup trims spaces and accepts lower case and dashes.
        assertEquals("Bea", app.social.find(" ${bea.second.lowercase().chunked(4).joinToString("-")} ")!!.name)
        assertNull(app.social.find("ZZZZ2222"))
        // An ID too short to be valid also gives null.
        assertNull(app.social.find("ABC"))
    }

    @Test
    fun refreshKeepsTheLastListWhenACallFails() = runBlocking {
        befriend(bea.first, bea.second)
        assertEquals(1, app.social.friends.value.friends.size)
        // A key the server doesn't know: the call fails and the list stays.
        app.identity.save(Identity.newKey(), me, "Ann", ready = true)
        app.social.refresh()
        assertEquals("Bea", app.social.friends.value.friends.single().name)
    }

    @Test
    fun personDaysByNumber() {
        val p = Person("ID", "Bea", days = mapOf("20000" to 5, "20001" to 7))
        // Day keys stored as strings are read back as epoch-day numbers, and the initial is the
        // first letter of the name.
        assertEquals(mapOf(20000L to 5, 20001L to 7), p.byDay)
        assertEquals("B", p.initial)
    }
}
