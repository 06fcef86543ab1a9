/*
 * Tests onboarding end to end against the stub. Creating an account shows a 32-digit key in
 * groups, which can be copied or shared, and Start reading waits for a checkbox. Restoring with a
 * key pulls in data that was synced to the stub for another account, an unknown key shows the
 * server's message, and a malformed key is refused before any request. The last test pins
 * Identity's grouping, formatting and token helpers with fixed values.
 */
package com.fenberia.margin

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenberia.margin.data.ApiError
import com.fenberia.margin.data.Identity
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {
    /**
     * Opens key entry and types the digits without submitting, so callers can check the Restore
     * button before and after.
     */
    private fun enterKey(digits: String) {
        waitFor("I have a key")
        click("I have a key")
        waitFor("Enter your key")
        compose.onNode(hasSetTextAction()).performTextInput(digits)
    }

    @Test
    fun createAccount() {
        waitFor("Create my account")
        click("Create my account")
        waitFor("What should friends call you?")
        compose.onNode(hasSetTextAction()).performTextInput("Ann")
        click("Continue")
        waitFor("This key is your account.")
        val key = app.identity.key!!
        // A new key is 32 characters, the same length the restore check demands.
        assertEquals(32, key.length)
        Identity.groups(key).forEach { compose.onNodeWithText(it).assertExists() }

        click("Copy")
        assertEquals(Identity.pretty(key), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Save to notes")
        // Save to notes opens a chooser; the text of the wrapped intent must end with the grouped
        // key.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Identity.pretty(key)))

        // Start reading stays disabled until the box confirming the key was saved is ticked.
        compose.onNodeWithText("Start reading").assertIsNotEnabled()
        click("I saved my key somewhere safe")
        click("Start reading")
        waitFor("Library")
        listOf("Today", "Stats", "Friends").forEach { compose.onNodeWithText(it).assertExists() }
        val id = app.identity.friendId!!
        // Friend ids are 8 characters, shown by prettyId as two groups of four.
        assertEquals(8, id.length)
        waitFor("Your Friend ID is ${Identity.prettyId(id)}")
        assertNotNull(Stub.server.user(Identity.tokenOf(key)))
    }

    @Test
    fun restoreWithKey() {
        // otherAccount makes a second account on the stub; the sync below gives it one book at
        // page 40 and a 40-page log dated today, so after restore Today reads "40 today".
        val (key, _) = otherAccount("Bea")
        val day = LocalDate.now().toEpochDay()
        http("POST", "/v1/sync", """{"books":[{"uid":"b1","title":"Emma","author":"Jane Austen","pages":474,"shelf":"READING","page":40,"updatedAt":5}],
            "logs":[{"uid":"l1","bookUid":"b1","fromPage":0,"toPage":40,"day":$day,"at":5}]}""", key)
        // With 31 digits Restore stays disabled; typing the last digit completes the key and
        // enables it.
        enterKey(key.take(31))
        compose.onNodeWithText("Restore").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput(key.takeLast(1))
        click("Restore")
        waitFor("Emma")
        assertTrue(app.identity.ready)
        waitFor("40 today")
        assertEquals("Bea", app.identity.name)
    }

    @Test
    fun unknownKeyShowsTheServersMessage() {
        // Thirty-two ones form a well-shaped key that belongs to no account, so it reaches the
        // server, whose message is shown as it is.
        enterKey("1".repeat(32))
        click("Restore")
        waitFor("No account has this key. Check the digits and try again.")
        // Restore stays enabled for another try, and the identity stays not ready.
        compose.onNodeWithText("Restore").assertIsEnabled()
        assertFalse(app.identity.ready)
    }

    @Test
    fun malformedKeyIsRefusedBeforeAnyRequest() {
        // Points the API at an address the test does not serve: a request sent there would fail to
        // connect, so an ApiError 400 shows the length check ran locally.
        System.setProperty("margin.api", "http://127.0.0.1:1")
        try {
            runBlocking { app.social.restore("1234 5678") }
            fail("restored with 8 digits")
        } catch (e: ApiError) {
            assertEquals(400, e.code)
            assertEquals("A key has 32 digits", e.message)
        } finally {
            // Resets the API property to the stub even if the assertions fail, so later tests do
            // not inherit the unused address.
            Stub.point()
        }
        assertNull(app.identity.key)
    }

    @Test
    fun keyGroupsAndToken() {
        val key = "12345678901234567890123456789012"
        // Thirty-two digits split left to right into eight groups of four.
        assertEquals(listOf("1234", "5678", "9012", "3456", "7890", "1234", "5678", "9012"), Identity.groups(key))
        assertEquals("1234 5678 9012 3456 7890 1234 5678 9012", Identity.pretty(key))
        // The token hashes the digits alone, so a grouped key gives the same one.
        assertEquals(Identity.tokenOf(key), Identity.tokenOf(Identity.pretty(key)))
        // The fixed expected value pins the hashing, so any change in how tokens are derived fails
        // here.
        assertEquals("a665a45920422f9d417e4867efdc4fb8a04a1f3fff1fa07e998e86f7f7a27ae3", Identity.tokenOf("123"))
        assertEquals("K7Q2 MX9P", Identity.prettyId("K7Q2MX9P"))
    }
}
