/*
 * Drives the user's own page through the Compose test rule and checks each edit against the stub
 * server's record of the account. MeTest first signs in, then posts a restore for the same token
 * from a second device id, so the page has another phone to list and forget. Its tests cover
 * editing the name and handle, showing and copying the key, forgetting that phone, the two-tap
 * sign-out, uploading and removing a square picture, and wipeAll pushing local changes before it
 * clears them. MeSaveFailsTest replaces the stored key after sign-in, so the server turns down
 * every save and the page must show an error.
 */
package com.fenberia.margin

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.ui.squareJpeg
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: the user's own page, opened from Today's avatar. */
@RunWith(RobolectricTestRunner::class)
class MeTest : AppTest() {
    /**
     * Set in prepare right after sign-in; every server lookup derives its token from it.
     */
    private lateinit var key: String
    /**
     * A getter, so each waitUntil poll reads the stub's latest record; the !! fails the test at
     * once if the stub has no user for this token.
     */
    private val server get() = Stub.server.user(Identity.tokenOf(key))!!

    /**
     * After signing in, a restore is posted for the same token under the device id "other-phone",
     * so the account lists two devices when the test starts.
     */
    override fun prepare() {
        signIn("Ann")
        key = app.identity.key!!
        // The same account on another phone.
        http("POST", "/v1/restore", """{"token":"${Identity.tokenOf(key)}","device":{"id":"other-phone","name":"Other phone"}}""")
    }

    /**
     * Waiting for Library makes sure the main screen is up before tapping the avatar "A"; "Signed
     * in on" is the text that marks the page as loaded.
     */
    private fun openMe() {
        waitFor("Library"); click("A")
        waitFor("Signed in on")
    }

    /**
     * Writes a w×h PNG to the cache dir, with each pixel's colour taken from paint(x); every call
     * overwrites the same "pic.png".
     */
    private fun image(w: Int, h: Int, paint: (Int) -> Int): File = File(app.cacheDir, "pic.png").also { f ->
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Paint gets only the column, so every column is one solid colour, which lets the crop
        // test reason in x alone.
        for (x in 0 until w) for (y in 0 until h) bm.setPixel(x, y, paint(x))
        f.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun me() {
        openMe()
        // Text fields are found by their set-text action and indexed in tree order: 0 is the name
        // and 1 is the handle.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextClearance(); fields[0].performTextInput("Annie"); fields[0].performImeAction()
        // The handle is typed with a leading @ and a trailing !, and the wait below expects
        // "ann_reads", so the save strips both before it sends.
        fields[1].performTextInput("@ann_reads!"); fields[1].performImeAction()
        // Saves go over HTTP in the background, so the test polls the stub for up to 10 seconds
        // rather than checking once.
        compose.waitUntil(10_000) { server.name == "Annie" && server.telegram == "ann_reads" }
        assertEquals("Annie", app.identity.name)

        click("Show key")
        // Each group of the key is its own text node, so every group must be on screen once the
        // key is shown.
        Identity.groups(key).forEach { compose.onNodeWithText(it).assertExists() }
        // Two clickable nodes read "Copy"; the second one is the key's, and it is scrolled into
        // view before it is clicked.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Copy") and androidx.compose.ui.test.hasClickAction())[1].performScrollTo().performClick()
        // The clipboard holds the grouped form from Identity.pretty, not the bare digits.
        assertEquals(Identity.pretty(key), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        compose.onNodeWithText("Other phone").assertExists()
        compose.onNodeWithText("Everything on this phone is saved to your account.").assertExists()
        click("Forget")
        // The device map must end up holding only this phone's id: the other phone is gone and
        // this one is kept.
        compose.waitUntil(10_000) { server.devices.keys.toList() == listOf(app.identity.deviceId) }

        // The first tap only shows a warning; the second one signs out and returns to onboarding.
        click("Sign out")
        waitFor("Tap again. Your reading leaves this phone and your key brings it back.")
        click("Sign out")
        waitFor("Create my account")
        assertNull(app.identity.key)
    }

    @Test
    fun pictureIsASquareUploadedAndRemoved() {
        openMe()
        // The picture is 400×300, wider than tall, so the upload has to crop before it can be
        // square.
        val photo = image(400, 300) { Color.GREEN }
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Change picture"), useUnmergedTree = true).assertExists()
        click("A")
        // Tapping the avatar starts a picker for a result; Robolectric records it, and the test
        // answers with the PNG's file Uri as if the user had picked it.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("Remove picture")
        // The avatar field is a path on the stub, so it is fetched relative to the stub's base url
        // and decoded.
        val avatar = server.avatar!!
        val jpeg = java.net.URL(Stub.server.url + avatar).readBytes()
        val bm = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Whatever the source size, the upload comes out at 512×512.
        assertEquals(512 to 512, bm.width to bm.height)
        click("Remove picture")
        compose.waitUntil(10_000) { server.avatar == null }
    }

    @Test
    fun squareJpegCropsTheMiddle() = runBlocking {
        // Left and right quarters red, the middle green: the middle square is all green.
        val file = image(1000, 750) { x -> if (x < 125 || x >= 875) Color.RED else Color.GREEN }
        val out = squareJpeg(app, Uri.fromFile(file))
        val bm = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(512 to 512, bm.width to bm.height)
        // Columns 2 and 509 sit near the edges of the 512-wide output and would turn red if the
        // crop were off-centre; the loose thresholds allow for JPEG error.
        for (x in listOf(2, 256, 509)) assertTrue(Color.green(bm.getPixel(x, 256)) > 200 && Color.red(bm.getPixel(x, 256)) < 60)
    }

    @Test
    fun signOutSendsBeforeItWipes() = runBlocking {
        val deviceId = app.identity.deviceId
        app.repo.add("Emma", "", 300, null, Shelf.WANT)
        com.fenberia.margin.ui.wipeAll(app, app.identity)
        // The book added just before the wipe is on the server, so the push finished before local
        // data was cleared.
        assertEquals(listOf("Emma"), server.books.values.map { it.title })
        assertTrue(app.repo.isEmpty())
        assertNull(app.social.me.value)
        assertFalse(app.identity.ready)
        // The device id survives the wipe, both in memory and in the "identity" preferences file.
        assertEquals(deviceId, app.identity.deviceId)
        assertEquals(deviceId, app.getSharedPreferences("identity", 0).getString("deviceId", null))
    }
}

/** A save the server refuses: this phone's key is no longer the account's. */
@RunWith(RobolectricTestRunner::class)
class MeSaveFailsTest : AppTest() {
    override fun prepare() {
        signIn("Ann")
        // Keeps the friend id, the name and ready, but stores a freshly made key, so the phone
        // still looks signed in while its token matches no account.
        app.identity.save(Identity.newKey(), app.identity.friendId!!, "Ann", ready = true)
    }

    @Test
    fun aFailedSaveSaysSo() {
        waitFor("Library"); click("A")
        waitFor("Signed in on")
        val name = compose.onAllNodes(hasSetTextAction())[0]
        // Appending "x" and pressing the IME action starts a save, which the server refuses for
        // the unknown token.
        name.performTextInput("x"); name.performImeAction()
        waitFor("Couldn't save. Try again.")
    }
}
