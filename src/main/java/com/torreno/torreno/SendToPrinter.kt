/*
 * Sends a byte buffer to the configured printer, over TCP or, when PrinterConfig selects
 * Bluetooth, over RFCOMM to a bonded device. Each path connects, may send a drawer pulse, writes
 * the data in 512-byte chunks with a flush and pause after each, may append feed and cut, then
 * waits and closes. The drawer and cut steps follow the app_settings preferences unless rawMode is
 * true. Failures print a trace, close any open socket and return false.
 */
package com.torreno.torreno

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.net.Socket
import java.util.UUID

fun sendToPrinter(data: ByteArray, context: Context, rawMode: Boolean = false): Boolean {
    // Declared outside try so the catch can close a socket that connected before a later step
    // failed.
    var socket: Socket? = null
    try {
        if (PrinterConfig.isBluetooth) {
            return sendViaBluetooth(data, context, rawMode)
        }
        socket = Socket(PrinterConfig.ip, PrinterConfig.port)
        val outputStream = socket.getOutputStream()
        
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // The drawer pulse defaults to off; the 300 ms pause separates it from the print data.
        if (!rawMode && prefs.getBoolean("open_drawer", false)) {
            outputStream.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // ESC p: pulso del cajón
            outputStream.flush()
            Thread.sleep(300)
        }

        // 1300 bytes go out as 512, 512 and 276, each followed by a 10 ms pause; empty data writes
        // nothing, but feed and cut still follow.
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + 512, data.size)
            outputStream.write(data, offset, end - offset)
            outputStream.flush()
            Thread.sleep(10)
            offset = end
        }

        // Cutting defaults to on; rawMode skips drawer, feed and cut so only the caller's bytes
        // are sent.
        if (!rawMode && prefs.getBoolean("cut_paper", true)) {
            outputStream.write(byteArrayOf(0x1B, 0x64, 0x03)) // ESC d 3: avanzar papel
            outputStream.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0: corte
        }
        outputStream.flush()
        // The stream is closed only after an 800 ms wait following the last flush.
        Thread.sleep(800)
        outputStream.close()
        socket.close()
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        // Errors while closing are swallowed so the caller still gets false.
        runCatching { socket?.close() }
        return false
    }
}

/**
 * Same steps as the TCP path, with longer pauses: 20 ms per chunk, 100 ms between feed and cut,
 * 1000 ms before closing.
 */
fun sendViaBluetooth(data: ByteArray, context: Context, rawMode: Boolean = false): Boolean {
    var socket: BluetoothSocket? = null
    return try {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Only a bonded device whose address equals PrinterConfig.btMac is used; with none, this
        // returns false before any socket exists.
        val device = adapter.bondedDevices.firstOrNull { it.address == PrinterConfig.btMac }
            ?: return false
        // Takes the first service UUID the device reports, else the fixed UUID.
        val uuid = device.uuids?.firstOrNull()?.uuid ?: UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        socket = device.createRfcommSocketToServiceRecord(uuid)
        socket.connect()
        val outputStream = socket.getOutputStream()
        
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (!rawMode && prefs.getBoolean("open_drawer", false)) {
            outputStream.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // ESC p: pulso del cajón
            outputStream.flush()
            Thread.sleep(300)
        }

        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + 512, data.size)
            outputStream.write(data, offset, end - offset)
            outputStream.flush()
            Thread.sleep(20) // Un poco mas de delay para bluetooth
            offset = end
        }

        if (!rawMode && prefs.getBoolean("cut_paper", true)) {
            outputStream.write(byteArrayOf(0x1B, 0x64, 0x03)) // ESC d 3: avanzar papel
            Thread.sleep(100)
            outputStream.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0: corte
        }
        outputStream.flush()
        Thread.sleep(1000)
        outputStream.close()
        socket.close()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        runCatching { socket?.close() }
        false
    }
}

/**
 * Kotlin resolves calls passing only data and context to this overload, since it needs no default
 * value; it always applies the drawer and cut preferences, with the same timings as the rawMode
 * version.
 */
fun sendViaBluetooth(data: ByteArray, context: Context): Boolean {
    var socket: BluetoothSocket? = null
    return try {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.bondedDevices.firstOrNull { it.address == PrinterConfig.btMac }
            ?: return false
        val uuid = device.uuids?.firstOrNull()?.uuid ?: UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        socket = device.createRfcommSocketToServiceRecord(uuid)
        socket.connect()
        val outputStream = socket.getOutputStream()

        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        if (prefs.getBoolean("open_drawer", false)) {
            outputStream.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // ESC p: pulso del cajón
            outputStream.flush()
            Thread.sleep(300)
        }

        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + 512, data.size)
            outputStream.write(data, offset, end - offset)
            outputStream.flush()
            Thread.sleep(20)
            offset = end
        }

        if (prefs.getBoolean("cut_paper", true)) {
            outputStream.write(byteArrayOf(0x1B, 0x64, 0x03)) // ESC d 3: avanzar papel
            Thread.sleep(100)
            outputStream.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0: corte
        }
        outputStream.flush()
        Thread.sleep(1000)
        outputStream.close()
        socket.close()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        runCatching { socket?.close() }
        false
    }
}
