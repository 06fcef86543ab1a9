package com.fenberia.margin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.fenberia.margin.stub.MarginServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** One stub server for the whole run; the app is pointed at it before any of its classes load. */
object Stub {
    val server: MarginServer by lazy {
        MarginServer().start().also {
            System.setProperty("margin.api", it.url)
            System.setProperty("margin.updates", it.url)
        }
    }
}

val app: MarginApp get() = ApplicationProvider.getApplicationContext()

/** Sets whether the device has internet, as ConnectivityManager reports it. */
fun online(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Makes an account through the app's own Social.create and marks its key saved. */
fun signIn(name: String) = runBlocking {
    app.social.create(name)
    app.identity.markSaved()
}

/** MainActivity under Robolectric against the stub; [prepare] runs before the activity starts. */
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Stub.server
            online(true)
            prepare()
        }
    }).around(compose)

    open fun prepare() {}

    /** Waits for [text] to show, as long as a network call may take. */
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Every text on screen, top to bottom. */
    fun screenText(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    /** Draws the window into a PNG under target/. */
    fun screenshot(name: String): File {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
