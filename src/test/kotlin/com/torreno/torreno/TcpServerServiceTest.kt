/*
 * Drives TcpServerService as an HTTP client on local port 9000. A POST to /print with a JSON text
 * field is relayed to the printer in PrinterConfig and answered with a success flag. Each test
 * gets a freshly created service that is destroyed afterwards. Printing targets a FakePrinter on
 * loopback, and a closed port checks the failure answer.
 */
package com.torreno.torreno

import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class TcpServerServiceTest {
    /**
     * Created per test instance; destroying it in stop frees port 9000 for the next test.
     */
    private val service = Robolectric.buildService(TcpServerService::class.java).create()

    @After
    fun stop() {
        service.destroy()
    }

    /** Sends [request] as a client like curl does, keeping its side open, and returns the whole answer. */
    private fun send(request: String): String {
        val end = System.currentTimeMillis() + 10_000
        // The server may still be binding, so refused connections are retried every 50 ms for up
        // to 10 seconds.
        while (true) {
            try {
                Socket("127.0.0.1", 9000).use { socket ->
                    socket.soTimeout = 10_000
                    socket.getOutputStream().write(request.toByteArray())
                    // readBytes waits for end of stream, so the server must close the connection
                    // after answering or the 10-second timeout fails the read.
                    return socket.getInputStream().readBytes().toString(Charsets.UTF_8)
                }
            } catch (e: ConnectException) {
                check(System.currentTimeMillis() < end) { "server not listening" }
                Thread.sleep(50)
            }
        }
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters; "Señor" is 6 bytes.
     */
    private fun post(json: String) = send("POST /print HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/json\r\n" +
        "Content-Length: ${json.toByteArray().size}\r\n\r\n$json")

    @Test
    fun printsPostedTextAndAnswersSuccess() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("cut_paper", false).commit()
        PrinterConfig.printerType = ""
        PrinterConfig.ip = "127.0.0.1"
        FakePrinter().use { printer ->
            PrinterConfig.port = printer.port
            val answer = post("""{"text":"Señor, café y piñata"}""")
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("""{"success":true}"""))
            assertEquals("Señor, café y piñata", String(printer.nextJob()))
            post("""{"text":"Total:\t5\n\"Gracias\" \u00a1vuelva!"}""")
            assertEquals("Total:\t5\n\"Gracias\" ¡vuelva!", String(printer.nextJob()))
        }
        // Nothing listens on a closed port, so the answer must report failure.
        PrinterConfig.port = closedPort()
        assertTrue(post("""{"text":"Hola"}""").contains("""{"success":false}"""))
    }

    @Test
    fun refusesOtherMethodsAndMissingText() {
        assertTrue(send("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n").startsWith("HTTP/1.1 405"))
        assertTrue(post("""{"other":"x"}""").startsWith("HTTP/1.1 400"))
    }

    @Test
    fun runsInForegroundWithNotification() {
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("tcp_server_channel", notification.channelId)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("tcp_server_channel"))
    }
}
