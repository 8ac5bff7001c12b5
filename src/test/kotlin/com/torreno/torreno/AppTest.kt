/*
 * Robolectric tests of first-run setup, saving, relaunch and sharing, driven through
 * MainActivity's real views found by hint or text. launchApp seeds app_settings before start, so
 * an empty map shows the setup form and a stored web_url opens the shop WebView. Each test checks
 * the stored preferences, the WebView's URL and bridges, and the intents or services started.
 */
package com.torreno.torreno

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Read on each use, so it is the application that Robolectric creates for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunShowsSetupFormAndSwitchesPrinterFields() {
        val activity = launchApp()
        val ip = activity.view<EditText> { it.hint == "IP de la impresora" }
        val port = activity.view<EditText> { it.hint == "Puerto" }
        val bluetoothButton = activity.view<Button> { it.text == "Seleccionar impresora Bluetooth" }
        activity.view<EditText> { it.hint == "Clave del sistema" }
        activity.view<RadioButton> { it.text == "58 mm" }
        assertTrue(activity.view<RadioButton> { it.text == "80 mm" }.isChecked)
        assertTrue(activity.view<CheckBox> { it.text == "Cortar papel automáticamente" }.isChecked)
        assertFalse(activity.view<CheckBox> { it.text == "Abrir cajón de efectivo" }.isChecked)
        activity.view<Button> { it.text == "Guardar y continuar" }
        activity.view<Button> { it.text == "Probar impresión" }
        assertTrue(activity.view<RadioButton> { it.text == "Red (IP)" }.isChecked)
        // Network is the default choice, so the Bluetooth picker starts hidden.
        assertEquals(View.GONE, bluetoothButton.visibility)

        // Switching to Bluetooth must swap the visible fields: IP and port hide and the picker
        // shows.
        activity.view<RadioButton> { it.text == "Bluetooth" }.performClick()
        assertEquals(View.GONE, ip.visibility)
        assertEquals(View.GONE, port.visibility)
        assertEquals(View.VISIBLE, bluetoothButton.visibility)
    }

    @Test
    fun saveNeedsKeyThenStoresSettingsAndOpensShop() {
        val activity = launchApp()
        val save = activity.view<Button> { it.text == "Guardar y continuar" }
        save.performClick()
        // Saving without a key must stop at a toast and write nothing at all to app_settings.
        assertEquals("Ingresa una clave válida", ShadowToast.getTextOfLatestToast())
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.all.isEmpty())

        activity.view<EditText> { it.hint == "Clave del sistema" }.setText("KEY")
        activity.view<EditText> { it.hint == "IP de la impresora" }.setText("127.0.0.1")
        activity.view<EditText> { it.hint == "Puerto" }.setText("9101")
        activity.view<RadioButton> { it.text == "58 mm" }.performClick()
        activity.view<CheckBox> { it.text == "Abrir cajón de efectivo" }.performClick()
        save.performClick()

        assertEquals("https://tienda.example/KEY/public", prefs.getString("web_url", null))
        // The network choice stores an empty type, which PrinterConfig treats as not Bluetooth.
        assertEquals("", prefs.getString("printer_type", null))
        assertEquals("127.0.0.1", prefs.getString("printer_ip", null))
        assertEquals(9101, prefs.getInt("printer_port", 0))
        assertEquals("58", prefs.getString("receipt_size", null))
        assertTrue(prefs.getBoolean("cut_paper", false))
        assertTrue(prefs.getBoolean("open_drawer", false))
        // Saving asks for fine location. The check reads the first permission of the latest
        // request.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val web = shadowOf(activity.webView())
        assertEquals("https://tienda.example/KEY/public", web.lastLoadedUrl)
        // The WebView must register each bridge under these exact names, since page scripts reach
        // them by name.
        listOf("AndroidPrinter", "AndroidFullscreen", "AndroidShare").forEach { assertNotNull(web.getJavascriptInterface(it)) }
        assertEquals(TcpServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun relaunchOpensSavedShopOnLastUrl() {
        // last_url is kept in a separate WebViewPrefs file. commit writes it before launch.
        app.getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE).edit()
            .putString("last_url", "https://tienda.example/KEY/public/ventas").commit()
        val activity = launchApp(mapOf("web_url" to "https://tienda.example/KEY/public", "printer_type" to "bluetooth",
            "printer_ip" to "10.0.0.5", "printer_port" to 9200, "printer_bt_name" to "P1", "printer_bt_mac" to "00:11:22:33:44:55"))

        // A saved last URL wins over web_url when the shop reopens.
        assertEquals("https://tienda.example/KEY/public/ventas", shadowOf(activity.webView()).lastLoadedUrl)
        // Launch must copy every printer setting from app_settings into the PrinterConfig
        // singleton.
        assertTrue(PrinterConfig.isBluetooth)
        assertEquals("10.0.0.5", PrinterConfig.ip)
        assertEquals(9200, PrinterConfig.port)
        assertEquals("P1", PrinterConfig.btName)
        assertEquals("00:11:22:33:44:55", PrinterConfig.btMac)
    }

    @Test
    fun shareHandsPageFileToShareSheet() {
        val activity = launchApp(mapOf("web_url" to "https://tienda.example/KEY/public"))
        val share = shadowOf(activity.webView()).getJavascriptInterface("AndroidShare") as AndroidShare
        // Flag 0 is Base64.DEFAULT, the same flag shareFile decodes with.
        share.shareFile(android.util.Base64.encodeToString("ticket".toByteArray(), 0), "ticket.txt", "text/plain")

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. The untyped getter is
        // deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the stream back proves that the URI resolves to the file written from the
        // decoded payload.
        assertEquals("ticket", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
