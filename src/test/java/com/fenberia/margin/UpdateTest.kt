/*
 * Drives the update flow against the stub server's manifest and APK: the row on Today, the detour
 * to the unknown-apps setting, the install intent, a failed download, a refused package and check
 * throttling. The tests change the shared server's latest and apk, so each test's starting values
 * are captured and put back afterwards. Every test starts signed in as Ann. Most use app.updates,
 * while the throttling test builds its own Updates instances.
 */
package com.fenberia.margin

import android.content.Intent
import android.provider.Settings
import com.fenberia.margin.data.Updates
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: the update row on Today, the download, the package check and the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so these hold the values from just before that
     * test, and putBack restores them.
     */
    private val offer = Stub.server.latest
    private val apk = Stub.server.apk

    override fun prepare() = signIn("Ann")

    @After
    fun putBack() { Stub.server.latest = offer; Stub.server.apk = apk }

    private fun state() = app.updates.state.value

    @Test
    fun updateFromToday() {
        waitFor("Margin 2.1 is ready")
        click("Margin 2.1 is ready")
        waitFor("Tap to install. Your books and logs stay.")
        // The app may not install yet: the settings screen that allows it opens.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Margin 2.1 is ready")
        // Waits up to five seconds for the second tap to start an activity.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The APK is handed over through the app's content provider, and the 3 in its name matches
        // the default manifest's versionCode.
        assertEquals("content://com.fenberia.margin.files/updates/Margin-3.apk", install.dataString)
        // Comparing lengths with the served APK catches a truncated download.
        assertTrue((state() as Updates.State.Ready).file.length() == apk.length())
    }

    @Test
    fun aFailedDownloadSaysSo() {
        waitFor("Margin 2.1 is ready")
        // A missing file makes the stub's readBytes throw, which the stub answers with a 400
        // error.
        Stub.server.apk = File("target/no-such.apk")
        click("Margin 2.1 is ready")
        waitFor("Download stopped. Check your internet and try again.")
    }

    @Test
    fun anotherPackageIsRefused() = runBlocking {
        // The book catalogue is not an Android package, so it must be rejected with the same
        // message as a failed download and leave the cache's updates folder empty.
        Stub.server.apk = File("stubs/books.json")
        app.updates.check(force = true)
        app.updates.download()
        assertEquals("Download stopped. Check your internet and try again.", (state() as Updates.State.Failed).message)
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.isEmpty())
    }

    @Test
    fun checksAreThrottledAndOnlyNewerBuildsOffered() = runBlocking {
        val updates = Updates(app)
        // The first check gets the default manifest, which offers versionCode 3.
        updates.check()
        assertEquals(3, (updates.state.value as Updates.State.Available).latest.versionCode)
        Stub.server.latest = """{"versionCode": 4, "version": "2.2"}"""
        // Within three hours a new Updates re-offers the stored manifest without asking.
        Updates(app).also { it.check() }.let { assertEquals(3, (it.state.value as Updates.State.Available).latest.versionCode) }
        // force skips the three-hour window, so the new manifest with versionCode 4 is fetched.
        updates.check(force = true)
        assertEquals(4, (updates.state.value as Updates.State.Available).latest.versionCode)
        Stub.server.latest = """{"versionCode": 2, "version": "2.0"}"""
        // An offered versionCode of 2 is not newer, so the state falls back to None.
        updates.check(force = true)
        assertEquals(Updates.State.None, updates.state.value)
    }
}
