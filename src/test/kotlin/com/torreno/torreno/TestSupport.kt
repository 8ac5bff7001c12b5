package com.torreno.torreno

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Saves the given app_settings, then launches MainActivity the way the manifest's launcher intent does. */
fun launchApp(settings: Map<String, Any> = emptyMap()): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val editor = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
    // Booleans and Ints keep their types for getBoolean and getInt; anything else is stored as a
    // string.
    settings.forEach { (key, value) ->
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
    }
    // commit() is synchronous, so the activity sees the settings when it is created.
    editor.commit()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Pre-order walk of the whole tree: a parent comes before its children.
 */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/**
 * Returns the first match in tree order and throws NoSuchElementException when none matches.
 */
inline fun <reified T : View> MainActivity.view(crossinline match: (T) -> Boolean = { true }): T =
    window.decorView.all().filterIsInstance<T>().first { match(it) }

fun MainActivity.webView(): WebView = view()

/** Runs the UI thread until [done] holds, for work that the app hands to its own threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    // Fails with IllegalStateException once the time is up.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs posted UI work such as toasts; the sleep gives background threads time to finish.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

/** Stands in for the network printer: a loopback listener that keeps what each connection sends. */
class FakePrinter : AutoCloseable {
    /**
     * Port 0 picks a free port; binding to loopback only keeps it off the network.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val jobs = CopyOnWriteArrayList<ByteArray>()
    val port get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    // readBytes() waits for the client to close, so each connection yields one
                    // job. Closing the server ends the loop through isClosed.
                    server.accept().use { jobs.add(it.getInputStream().readBytes()) }
                } catch (e: IOException) {
                }
            }
        }
    }

    /** The bytes of the next connection that sent any. */
    fun nextJob(): ByteArray {
        // Connections that sent nothing are skipped.
        waitFor { jobs.any { it.isNotEmpty() } }
        // Clearing drops every stored job, including any later ones that already arrived.
        return jobs.first { it.isNotEmpty() }.also { jobs.clear() }
    }

    override fun close() = server.close()
}

/**
 * Binds and releases a free port, leaving one that nothing listens on.
 */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }
