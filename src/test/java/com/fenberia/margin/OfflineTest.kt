/*
 * Runs the offline branches with the device reporting no connection before sign-in: a search falls
 * back to hand entry, Today and Friends show their offline notices, and sign-out is blocked while
 * a change waits to be sent.
 */
package com.fenberia.margin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.fenberia.margin.data.Shelf
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs' offline branches: the device reports no internet from the start. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest : AppTest() {
    override fun prepare() {
        // Set before signIn, so the app starts in the offline state rather than dropping into it
        // later.
        online(false)
        signIn("Ann")
    }

    @Test
    fun addingABookByHand() {
        waitFor("Library"); click("Library")
        waitFor("Add"); click("Add")
        // Typing a query with no connection leads to the offline notice and its hand-entry button
        // instead of search results.
        compose.onNode(hasSetTextAction()).performTextInput("emma")
        waitFor("You're offline. You can still add a book by hand.")
        click("Add it by hand")
        waitFor("Add to library")
    }

    @Test
    fun friendsAndToday() {
        waitFor("Friends show up when you're online.")
        click("Friends")
        waitFor("You're offline")
        compose.onNodeWithText("Friends need internet. Your own reading still saves, and goes up when you're back.").assertExists()
    }

    @Test
    fun signOutWaitsForUnsentChanges() {
        // Added straight through the repo, which leaves one unsent change that the offline app
        // cannot push.
        runBlocking { app.repo.add("Emma", "", 300, null, Shelf.WANT) }
        waitFor("Library"); click("A")
        // The count of 1 comes from that single add; Sign out stays disabled while any change is
        // waiting.
        waitFor("Go online first, 1 changes haven't been saved to your account yet.")
        compose.onNodeWithText("1 changes waiting for internet.").assertExists()
        compose.onNodeWithText("Sign out").assertIsNotEnabled()
    }
}
