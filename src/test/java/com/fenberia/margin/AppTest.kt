package com.fenberia.margin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.fenberia.margin.stub.MarginServer
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android's HTTP stack sends PATCH (Social.update uses it); the JDK's HttpURLConnection, which the
 * app runs on here, refuses it. Its list of methods is given PATCH in place of TRACE.
 */
private val patchAllowed by lazy {
    val f = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
    (f.get(null) as Array<String>).let { if ("PATCH" !in it) it[it.indexOf("TRACE")] = "PATCH" }
}

/**
 * The stub server, one for each Robolectric sandbox; [point] aims the app at it before any of the
 * app's classes read their hosts.
 */
object Stub {
    val server: MarginServer by lazy { patchAllowed; MarginServer().start() }

    fun point() {
        System.setProperty("margin.api", server.url)
        System.setProperty("margin.updates", server.url)
    }
}

/**
 * Compose applies state written outside a composition through a dispatch on the main thread. When a
 * test ends with that dispatch queued, Robolectric's reset drops it and Compose never posts another in
 * this sandbox, so no later test would get idle. Each write here is applied from the main looper too.
 */
private val applyWrites by lazy {
    Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
}

val app: MarginApp get() = ApplicationProvider.getApplicationContext()

/** Sets whether the device has internet, as ConnectivityManager reports it. */
fun online(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).run {
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Makes an account through the app's own Social.create and marks its key saved. */
fun signIn(name: String) = runBlocking {
    app.social.create(name)
    app.identity.markSaved()
}

/**
 * The compose test runs effects unconfined, so a coroutine that waited on Room or the network goes on
 * on that thread, where a phone would have brought it back to the main thread. Navigation's
 * lifecycle checks are told they are on the main thread then; Room's own checks are left as they are.
 */
object EffectsOnMainThread : TaskExecutor() {
    private val base = DefaultTaskExecutor()
    override fun executeOnDiskIO(runnable: Runnable) = base.executeOnDiskIO(runnable)
    override fun postToMainThread(runnable: Runnable) = base.postToMainThread(runnable)
    override fun isMainThread() = base.isMainThread || Throwable().stackTrace.any { it.className == "androidx.lifecycle.LifecycleRegistry" }
}

/** MainActivity under Robolectric against the stub; [prepare] runs before the activity starts. */
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Stub.point()
            applyWrites
            // WorkManager keeps one instance per process; each test's app gets its own, as a phone's only app has.
            WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
            ArchTaskExecutor.getInstance().setDelegate(EffectsOnMainThread)
            online(true)
            prepare()
        }
    }).around(compose)

    open fun prepare() {}

    /** Waits for [text] to show, as long as a network call may take. */
    fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(10_000) {
            // State set off the main thread reaches the screen, as the platform's snapshot manager sees to.
            Snapshot.sendApplyNotifications()
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" didn't show. On screen: ${screenText()}")
    }

    /** Scrolls [text] into view where it sits in a scrolling screen, then taps it (the first, if several). */
    fun click(text: String, substring: Boolean = false) {
        val node = compose.onAllNodes(hasText(text, substring) and hasClickAction())[0]
        try { node.performScrollTo() } catch (_: AssertionError) {}
        node.performClick()
    }

    /** Every text on screen, top to bottom. */
    fun screenText(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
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

/** A call straight to the stub, as another phone would make it; returns the body. */
fun http(method: String, path: String, body: String? = null, key: String? = null): String {
    val conn = java.net.URL(Stub.server.url + path).openConnection() as java.net.HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("X-Device-Id", "other-phone")
    conn.setRequestProperty("X-Device-Name", "Other phone")
    key?.let { conn.setRequestProperty("Authorization", "Bearer " + com.fenberia.margin.data.Identity.tokenOf(it)) }
    if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
    val code = conn.responseCode
    return (if (code in 200..299) conn.inputStream else conn.errorStream).bufferedReader().readText()
}

/** Holds the stub, which answers nothing until the returned latch is counted down. */
fun holdStub(): CountDownLatch {
    val held = CountDownLatch(1); val release = CountDownLatch(1)
    thread { synchronized(Stub.server) { held.countDown(); release.await() } }
    held.await()
    return release
}

/** An account made on another phone, with a fresh key; returns the key and the Friend ID. */
fun otherAccount(name: String): Pair<String, String> {
    val key = com.fenberia.margin.data.Identity.newKey()
    val me = http("POST", "/v1/register", """{"name":"$name","token":"${com.fenberia.margin.data.Identity.tokenOf(key)}","device":{"id":"other-phone","name":"Other phone"}}""")
    return key to Regex("\"friendId\":\"(\\w+)\"").find(me)!!.groupValues[1]
}
