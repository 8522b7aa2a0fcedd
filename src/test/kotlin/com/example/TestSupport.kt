/*
 * Shared test helpers. They start a local node server once per JVM, talk JSON to it over HTTP and
 * register accounts through its OTP endpoints. They also write the session preferences the app
 * reads at launch and drive a second user through the app's own socket client. Tests call
 * Backend.register first, then saveSettings, then launchMain, so the activity finds the server
 * address and session already stored. The ComposeTestRule extensions poll the semantics tree until
 * a node or condition appears, and screenshot renders the window to a PNG.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.socket.LocalChatSocket
import com.example.data.socket.SocketConnectionState
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The backend stand-in (stubs/server.js), started once per test JVM on a free loopback port. */
object Backend {
    /**
     * Lazy, so the server starts on the first read of url, from register, saveSettings' default
     * argument or Peer, and every later read in the same JVM reuses it.
     */
    val url: String by lazy {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the node
        // server can bind that port itself.
        val port = ServerSocket(0).use { it.localPort }
        // stdout and stderr are merged into this per-port log, whose text the startup check quotes
        // if the server never answers.
        val log = File("target/stand-in-$port.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("node", "stubs/server.js", port.toString())
            .redirectErrorStream(true).redirectOutput(log).start()
        // Stops the node process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val base = "http://127.0.0.1:$port"
        val deadline = System.currentTimeMillis() + 15_000
        // Polls /health every 100 ms; any exception from connecting or parsing counts as not
        // ready, and after 15 seconds check throws with the log contents.
        while (runCatching { get("$base/health") }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stand-in did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
        base
    }

    /**
     * Takes a full URL rather than a path because the health poll runs inside url's own
     * initializer, before url can be read.
     */
    fun get(fullUrl: String): JSONObject = call(fullUrl, null)

    fun post(path: String, body: JSONObject): JSONObject = call(url + path, body)

    /**
     * A non-null body makes this a JSON POST, otherwise it is a plain GET. Status 400 and above is
     * read from the error stream, so error replies come back as JSON instead of throwing; a reply
     * that is not JSON makes JSONObject throw.
     */
    private fun call(fullUrl: String, body: JSONObject?): JSONObject {
        val conn = URL(fullUrl).openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    private var counter = 0

    /** Registers an account through the stand-in's own OTP flow; returns its user id. */
    fun register(name: String, password: String = "secret1", birthYear: Int = 1998, gender: String = "Female"): String {
        val identifier = "${name.lowercase().replace(' ', '.')}.${System.nanoTime()}.${counter++}@mail.example"
        // The server returns the OTP in its reply, so it is read directly and passed to signup
        // with the profile fields.
        val otp = post("/api/auth/send-otp", JSONObject().put("identifier", identifier).put("purpose", "signup")).getString("otp")
        val created = post("/api/auth/signup", JSONObject().put("identifier", identifier).put("displayName", name)
            .put("password", password).put("birthYear", birthYear).put("gender", gender).put("otp", otp))
        return created.getJSONObject("user").getString("id")
    }
}

/** Points the app's server setting at the stand-in, optionally with a saved session, as the app saves it. */
fun saveSettings(userId: String? = null, name: String = "", url: String = Backend.url) {
    // Uses the preference file and keys the app reads at launch; with no userId only server_url is
    // written, so the app starts logged out.
    val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("lelo_session_prefs", Context.MODE_PRIVATE)
    // The apply block returns the same editor, and commit writes synchronously so the values are
    // stored before the activity is launched.
    prefs.edit().putString("server_url", url).apply {
        if (userId != null) {
            putBoolean("is_logged_in", true).putBoolean("is_onboarding_completed", true)
            putString("user_id", userId).putString("display_name", name).putString("email", "$name@mail.example")
        }
    }.commit()
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** A second user on the stand-in, driven through the app's own socket client. */
class Peer(val userId: String, val name: String) {
    // Each scope has its own SupervisorJob on the IO dispatcher, so one failing child coroutine
    // does not cancel the others.
    val socket = LocalChatSocket(CoroutineScope(Dispatchers.IO + SupervisorJob()))
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // The constructor blocks until the state is Connected, polling every 50 ms and failing
        // after 10 seconds, so callers can use socket immediately.
        socket.connect(Backend.url, userId, name, "user_$userId")
        val deadline = System.currentTimeMillis() + 10_000
        while (socket.connectionState.value !is SocketConnectionState.Connected) {
            check(System.currentTimeMillis() < deadline) { "peer did not connect" }
            Thread.sleep(50)
        }
    }

    /** Records everything the flow emits from now on. */
    fun <T> record(flow: Flow<T>): MutableList<T> {
        // Synchronized because the collector adds from an IO thread while the test thread reads
        // sizes and elements.
        val list = java.util.Collections.synchronizedList(mutableListOf<T>())
        // Collection never ends on its own; it runs in the peer's scope for the rest of the JVM.
        scope.launch { flow.collect { list.add(it) } }
        // The pause gives the collector time to subscribe; values emitted before that are not
        // recorded.
        Thread.sleep(100)
        return list
    }
}

/**
 * Polls until at least one node with this text exists, matching part of the text when substring is
 * true, and fails after timeoutMs, 30 seconds by default.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = waitUntil(timeoutMs, condition)

/** Draws the activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
fun screenshot(scenario: ActivityScenario<MainActivity>, name: String): File {
    // Creates target/screenshots if needed; an existing file of the same name is overwritten.
    val out = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
    // The bitmap matches the decor view's current size, and the window is drawn into it on the
    // activity's thread before PNG encoding.
    scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return out
}
