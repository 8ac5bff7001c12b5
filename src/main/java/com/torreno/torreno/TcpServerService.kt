/*
 * Runs a foreground service that accepts TCP connections on port 9000 and treats each as a minimal
 * HTTP POST whose JSON body carries a text field to print. The accept loop runs on the IO
 * dispatcher and hands every client to its own coroutine in a supervisor scope, so one failing
 * request does not cancel the others. A request is read as a request line, headers up to a blank
 * line, then a body bounded by Content-Length; the text is encoded as UTF-8 and passed to
 * sendToPrinter. onDestroy closes the server socket, which ends the accept loop, then cancels the
 * scope.
 */
package com.torreno.torreno

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONTokener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket

class TcpServerService : Service() {

    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverSocket: ServerSocket? = null

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
        // The channel must exist before this notification, which names it, is posted.
        startForeground(1, createNotification("Servidor TCP corriendo..."))

        serviceScope.launch {
            startServer()
        }
    }

    private suspend fun startServer() {
        try {
            serverSocket = ServerSocket(9000)
            Log.i("SERVER", "Servidor iniciado en puerto 9000")

            // Loops until accept throws, as it does once onDestroy closes the socket; the
            // exception is only logged.
            while (true) {
                val client = serverSocket!!.accept()
                handleClient(client)
            }

        } catch (e: Exception) {
            Log.e("SERVER", "Error en servidor: ${e.message}")
        }
    }

    private fun handleClient(client: Socket) {
        // A coroutine per client lets accept resume at once; use closes the client socket when the
        // block ends, including after the early 405 return.
        serviceScope.launch {
            client.use {

                val reader = BufferedReader(InputStreamReader(client.inputStream))
                val writer = PrintWriter(client.outputStream, true)

                val requestLine = reader.readLine()

                // Verificar si es un POST
                if (requestLine == null || !requestLine.startsWith("POST")) {
                    writer.println("HTTP/1.1 405 Method Not Allowed\r\n\r\n")
                    return@launch
                }

                // Leer hasta encontrar línea en blanco (fin de headers)
                var line: String?
                var contentLength = 0
                // Headers are consumed up to the blank line or end of stream; a missing or
                // non-numeric Content-Length leaves 0, so no body is read and the reply is 400.
                do {
                    line = reader.readLine()
                    if (line != null && line.startsWith("Content-Length:", ignoreCase = true)) {
                        contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
                    }
                } while (line != null && line.isNotEmpty())

                // Leer el body JSON: Content-Length cuenta bytes UTF-8, no caracteres
                val body = StringBuilder()
                var bytesRead = 0
                // The reader yields chars, so each is weighed by its UTF-8 size to stop at
                // Content-Length bytes: 'a' counts 1, 'ñ' 2, '€' 3, and each half of a surrogate
                // pair 2, giving 4 for an emoji.
                while (bytesRead < contentLength) {
                    val c = reader.read()
                    if (c == -1) break
                    body.append(c.toChar())
                    bytesRead += when {
                        c < 0x80 -> 1
                        c < 0x800 || Character.isSurrogate(c.toChar()) -> 2
                        else -> 3
                    }
                }
                val jsonBody = body.toString()

                // Parsear el texto para imprimir
                val textToPrint = extractTextFromJson(jsonBody)

                // Empty or absent text answers 400 without contacting the printer; otherwise the
                // reply carries sendToPrinter's result, with rawMode false so the drawer and cut
                // preferences apply.
                if (textToPrint.isNotEmpty()) {
                    val data = textToPrint.toByteArray(Charsets.UTF_8)
                    val success = sendToPrinter(data, this@TcpServerService)
                    writer.println("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n\r\n{\"success\":$success}")
                } else {
                    writer.println("HTTP/1.1 400 Bad Request\r\n\r\n")
                }
            }
        }
    }

    /**
     * Finds the first "text" key with a string value anywhere in the body, without parsing the
     * whole document; a non-string value gives an empty string.
     */
    internal fun extractTextFromJson(json: String): String {
        val regex = Regex("\"text\"\\s*:\\s*\"")
        val match = regex.find(json)
        // El valor es un literal JSON desde su comilla: JSONTokener deshace sus escapes (\n, \", \u00f1...)
        return match?.let {
            // range.last is the opening quote's index, so the substring starts with a JSON string
            // literal: {"text":"a\nb"} yields a, newline, b. A literal that never closes throws
            // JSONException and gives an empty string.
            try { JSONTokener(json.substring(it.range.last)).nextValue() as String } catch (e: JSONException) { "" }
        } ?: ""
    }

    /**
     * Returning null means clients cannot bind; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            Log.e("SERVER", "Error cerrando servidor: ${e.message}")
        }
        // Cancels the scope shared by the accept loop and all client handlers.
        serviceScope.cancel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "tcp_server_channel",
            "Servidor TCP",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(content: String): Notification {
        return NotificationCompat.Builder(this, "tcp_server_channel")
            .setContentTitle("Nio Printer")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build()
    }
}
