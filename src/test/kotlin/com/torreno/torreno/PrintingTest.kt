/*
 * Robolectric tests of every printing path: the setup form's test print over network and
 * Bluetooth, and the page's AndroidPrinter bridge for text, cash drawer and images. Network jobs
 * land in a FakePrinter on loopback and are compared as hex. Bluetooth jobs are read from the
 * shadow RFCOMM socket of a bonded device that pairPrinters sets up. The printing options come
 * from app_settings seeded through launchApp or edited mid-test.
 */
package com.torreno.torreno

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.Settings
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Expected byte sequences as lowercase hex, to be compared with hex() of what the printer
 * received.
 */
private const val PULSE = "1b700019fa"
private const val FEED_CUT = "1b64031d5600"

/**
 * Native graphics gives real bitmap pixels and real PNG encoding, which the raster tests depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    private fun MainActivity.button(text: String) = view<Button> { it.text == text }

    /**
     * Grants BLUETOOTH_CONNECT and bonds two named devices. The LinkedHashSet keeps their order,
     * so the picker lists "Impresora 1" first.
     */
    private fun pairPrinters(): List<BluetoothDevice> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val devices = listOf("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02").mapIndexed { i, mac ->
            ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName("Impresora ${i + 1}") }
        }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(LinkedHashSet(devices))
        return devices
    }

    /** What the app wrote to the paired printer's RFCOMM socket (a pipe: only what is in it, so nothing blocks). */
    private fun bluetoothOutput(): ByteArray {
        val sink = shadowOf(adapter.bondedDevices.first().createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        return ByteArray(sink.available()).also { sink.read(it) }
    }

    private fun printer(activity: MainActivity) =
        shadowOf(activity.webView()).getJavascriptInterface("AndroidPrinter") as MainActivity.AndroidPrinterInterface

    /**
     * Printing reports back from app threads, so the toast is polled for rather than read at once.
     */
    private fun toastAfter(expected: String) = waitFor { ShadowToast.getTextOfLatestToast() == expected }

    @Test
    fun networkTestPrint() {
        val activity = launchApp()
        val ip = activity.view<EditText> { it.hint == "IP de la impresora" }
        val port = activity.view<EditText> { it.hint == "Puerto" }
        activity.button("Probar impresión").performClick()
        // A missing IP is rejected before any connection is made, so the toast is already there.
        assertEquals("Debes ingresar una IP válida", ShadowToast.getTextOfLatestToast())

        ip.setText("127.0.0.1")
        // closedPort yields a port with no listener, so the connection must fail.
        port.setText(closedPort().toString())
        activity.button("Probar impresión").performClick()
        toastAfter("No se pudo conectar con la impresora IP")

        // use closes the listener even if an assertion fails, which frees the port.
        FakePrinter().use { printer ->
            port.setText(printer.port.toString())
            activity.button("Probar impresión").performClick()
            toastAfter("Impresión enviada correctamente")
            val job = printer.nextJob()
            assertTrue(String(job).contains("Prueba de impresión"))
            // A network test print must end with the full FEED_CUT sequence.
            assertTrue(job.hex().endsWith(FEED_CUT))
        }
    }

    @Test
    fun chooseAndTestBluetoothPrinter() {
        val activity = launchApp()
        activity.view<RadioButton> { it.text == "Bluetooth" }.performClick()
        val select = activity.button("Seleccionar impresora Bluetooth")
        select.performClick()
        // The first click only asks for BLUETOOTH_CONNECT, so the test print that follows finds no
        // printer chosen.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.button("Probar impresión").performClick()
        assertEquals("Selecciona una impresora Bluetooth", ShadowToast.getTextOfLatestToast())

        pairPrinters()
        // With the permission granted, the picker now reaches its adapter checks: a disabled
        // adapter first, then no bonded devices, which also opens the Bluetooth settings screen.
        shadowOf(adapter).setEnabled(false)
        select.performClick()
        assertEquals("Bluetooth está desactivado", ShadowToast.getTextOfLatestToast())
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(emptySet())
        select.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No hay impresoras emparejadas"))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        pairPrinters()
        select.performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Dialog items follow the bonded-set order, so clickOnItem(1) picks the second MAC.
        assertEquals(listOf("Impresora 1", "Impresora 2"), dialog.items.map { it.toString() })
        dialog.clickOnItem(1)
        activity.button("Probar impresión").performClick()
        toastAfter("✅ Impresión enviada correctamente")

        val sent = bluetoothOutput()
        assertTrue(String(sent, charset("GB2312")).contains("Prueba de impresión\r\n"))
        // Only the final cut bytes are required here, unlike the full FEED_CUT that the network
        // test print ends with.
        assertTrue(sent.hex().endsWith("1d5600"))
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Picking a device saves its name and MAC at once, without pressing save.
        assertEquals("Impresora 2", prefs.getString("printer_bt_name", null))
        assertEquals("AA:BB:CC:00:00:02", prefs.getString("printer_bt_mac", null))
    }

    @Test
    fun pagePrintsTextWithDrawerAndCutAsConfigured() {
        FakePrinter().use { printer ->
            val activity = launchApp(mapOf("web_url" to "https://tienda.example/KEY/public", "printer_ip" to "127.0.0.1",
                "printer_port" to printer.port, "open_drawer" to true, "cut_paper" to true))
            // With the drawer and cut options on, one page print is PULSE, then the raw text, then
            // FEED_CUT, all in a single connection.
            printer(activity).print("Total 10")
            assertEquals(PULSE + "Total 10".toByteArray().hex() + FEED_CUT, printer.nextJob().hex())

            printer(activity).abrirCajon()
            assertEquals(PULSE, printer.nextJob().hex())

            // The options are read again for each job, so changes after launch apply to the next
            // print.
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("open_drawer", false).putBoolean("cut_paper", false).commit()
            printer(activity).print("Total 10")
            assertEquals("Total 10".toByteArray().hex(), printer.nextJob().hex())
        }
    }

    @Test
    fun pagePrintsImagesAsRasterBands() {
        // Worked case: 16x2 gives 2 bytes per row in one 2-row band. Row 0 is eight black then
        // eight white pixels, ff00; in row 1 only x = 0 and x = 9 are dark, 8040.
        val image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888)
        for (x in 0 until 8) image.setPixel(x, 0, Color.BLACK)
        for (x in 8 until 16) image.setPixel(x, 0, Color.WHITE)
        image.setPixel(0, 1, Color.BLACK)
        image.setPixel(9, 1, Color.DKGRAY)
        // A width of 600 forces scaling: 384 pixels, 48 bytes (0x30) on 58 mm, and 576 pixels, 72
        // bytes (0x48) on 80 mm.
        val wide = Bitmap.createBitmap(600, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }

        FakePrinter().use { printer ->
            val activity = launchApp(mapOf("web_url" to "https://tienda.example/KEY/public", "printer_ip" to "127.0.0.1",
                "printer_port" to printer.port, "cut_paper" to false, "receipt_size" to "58"))
            printer(activity).printBitmap(base64Png(image))
            // cut_paper is off, so the job is the raster band alone.
            assertEquals("1d76300002000200" + "ff00" + "8040", printer.nextJob().hex())

            printer(activity).printBitmap(base64Png(wide))
            assertEquals("1d76300030000100" + "ff".repeat(48), printer.nextJob().hex())
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("receipt_size", "80").commit()
            printer(activity).printBitmap(base64Png(wide))
            assertEquals("1d76300048000100" + "ff".repeat(72), printer.nextJob().hex())

            // The combined job wraps the same band with fixed leading bytes and one byte after it.
            // Its text is ISO-8859-1, so ñ takes one byte.
            printer(activity).printWithImage(base64Png(image), "Señor")
            assertEquals("1b40" + "1d76300002000200ff008040" + "0a" + "Señor\n\n".toByteArray(Charsets.ISO_8859_1).hex(),
                printer.nextJob().hex())
        }
    }

    @Test
    fun pagePrintsOnBluetoothPrinterSavedInForm() {
        // PrinterConfig outlives each test, so it is reset for the type to come only from the
        // form.
        PrinterConfig.printerType = ""
        pairPrinters()
        val activity = launchApp()
        activity.view<EditText> { it.hint == "Clave del sistema" }.setText("KEY")
        activity.view<RadioButton> { it.text == "Bluetooth" }.performClick()
        activity.button("Seleccionar impresora Bluetooth").performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The box starts checked, so this click turns cutting off and leaves the Bluetooth output
        // as the bare text.
        activity.view<android.widget.CheckBox> { it.text == "Cortar papel automáticamente" }.performClick()
        activity.button("Guardar y continuar").performClick()

        printer(activity).print("Hola")
        assertArrayEquals("Hola".toByteArray(), bluetoothOutput())
    }

    /**
     * Lossless PNG keeps every pixel exact, then Base64 turns it into the string the bridge takes.
     */
    private fun base64Png(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }
}
