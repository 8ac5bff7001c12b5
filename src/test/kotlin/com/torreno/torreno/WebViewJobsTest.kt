/*
 * Robolectric tests of how MainActivity's WebView handles page-driven work: reconfiguring,
 * scanning, fullscreen, downloads, file inputs, load errors, navigation, geolocation and the back
 * key. The activity is launched once per test with a stored shop URL, printer IP and 58 mm paper.
 * Tests call its bridges and WebView clients directly through shadows, then check toasts,
 * preferences, started intents and evaluated JavaScript.
 */
package com.torreno.torreno

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import android.widget.FrameLayout
import com.journeyapps.barcodescanner.CaptureActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

private const val SHOP = "https://tienda.example/KEY/public"

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lazy launches on first use, after any preferences a test set before touching it.
     */
    private val activity by lazy { launchApp(mapOf("web_url" to SHOP, "printer_ip" to "10.0.0.5", "receipt_size" to "58")) }
    private val web get() = shadowOf(activity.webView())

    /**
     * A minimal request used to feed client callbacks as if it were main-frame or subresource
     * traffic.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Yields the HTML last passed to loadData, or "" if no error page was shown.
     */
    private fun shownHtml() = web.lastLoadData?.data ?: ""

    @Test
    fun reconfigureShowsFormWithSavedKey() {
        (web.getJavascriptInterface("AndroidPrinter") as MainActivity.AndroidPrinterInterface).volverAConfigurar()
        // The form is refilled from saved settings: the key comes from the stored web_url path,
        // and the IP from printer_ip.
        assertEquals("KEY", activity.view<EditText> { it.hint == "Clave del sistema" }.text.toString())
        assertEquals("10.0.0.5", activity.view<EditText> { it.hint == "IP de la impresora" }.text.toString())
    }

    @Test
    fun scanAsksCameraThenReturnsCodeToPage() {
        val printer = web.getJavascriptInterface("AndroidPrinter") as MainActivity.AndroidPrinterInterface
        printer.escanearCodigoDesdeWeb()
        // Without a camera grant, the first call only requests the permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        printer.escanearCodigoDesdeWeb()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "750\"1"))
        // The scanned 750"1 must reach the page as the quoted JavaScript string "750\"1", so a
        // quote cannot break the call.
        assertEquals("window.mostrarCodigoEscaneado(\"750\\\"1\")", web.lastEvaluatedJavascript)
    }

    @Test
    fun fullscreenTogglesAndIsRestored() {
        val container = activity.webView().parent as FrameLayout
        val normalTop = container.paddingTop
        val fullscreen = web.getJavascriptInterface("AndroidFullscreen") as MainActivity.AndroidFullscreen
        val prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // Outside fullscreen the container keeps top padding; fullscreen sets it to 0 and stores
        // the flag in AppPrefs.
        assertTrue(normalTop > 0)

        fullscreen.toggleFullscreen()
        assertEquals(0, container.paddingTop)
        assertTrue(prefs.getBoolean("fullscreen_enabled", false))
        // A fresh launch reads that flag and starts without padding.
        assertEquals(0, (launchApp().webView().parent as FrameLayout).paddingTop)

        fullscreen.toggleFullscreen()
        assertEquals(normalTop, container.paddingTop)
        assertFalse(prefs.getBoolean("fullscreen_enabled", true))
    }

    @Test
    fun downloadStoresFileWithPageCookiesOrToastsError() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val seen = mutableListOf<String>()
        server.createContext("/ticket.pdf") { exchange ->
            seen += listOf(exchange.requestHeaders.getFirst("Cookie"), exchange.requestHeaders.getFirst("User-Agent"))
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write("PDF!".toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/ticket.pdf"
            CookieManager.getInstance().setCookie(url, "session=abc")
            web.downloadListener.onDownloadStart(url, "Tienda/1.0", "attachment; filename=\"ticket.pdf\"", "application/pdf", 4)
            // The saved name comes from the Content-Disposition filename.
            waitFor { ShadowToast.getTextOfLatestToast() == "Descarga completada: ticket.pdf" }
            assertEquals(listOf("session=abc", "Tienda/1.0"), seen)
            val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val id = app.contentResolver.query(downloads, arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf("ticket.pdf"), null)!!.use { it.moveToFirst(); it.getLong(0) }
            assertEquals("PDF!", app.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, id))!!.reader().readText())
        } finally {
            server.stop(0)
        }
        // A refused connection must end in the error toast.
        web.downloadListener.onDownloadStart("http://127.0.0.1:${closedPort()}/x.pdf", "Tienda/1.0", null, "application/pdf", 4)
        waitFor { ShadowToast.getTextOfLatestToast() == "Error al descargar" }
    }

    @Test
    fun fileInputGetsPickedFileOrNothing() {
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked += it }
        val chrome = web.webChromeClient
        val file = Uri.parse("content://docs/ticket.pdf")

        // Returning true claims the request; the GET_CONTENT intent is wrapped in a chooser.
        assertTrue(chrome.onShowFileChooser(activity.webView(), callback, null))
        var chooser = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))

        chrome.onShowFileChooser(activity.webView(), callback, null)
        chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        // Each chooser answers its callback exactly once: the picked URI, then null on cancel.
        assertEquals(2, picked.size)
        assertEquals(listOf(file), picked[0]!!.toList())
        assertNull(picked[1])
    }

    @Test
    fun pageEventsShowErrorPagesKeepUrlAndLimitGeolocation() {
        val client = web.webViewClient
        val view = activity.webView()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A subresource failure must not replace the page.
        client.onReceivedError(view, request("$SHOP/logo.png", false), error)
        assertEquals("", shownHtml())
        // A main-frame failure shows the offline page with a retry button.
        client.onReceivedError(view, request(SHOP, true), error)
        assertTrue(shownHtml().contains("Sin conexión a internet") && shownHtml().contains("Reintentar"))
        // An HTTP error on the main frame shows the wrong-code page, which calls the reconfigure
        // bridge.
        client.onReceivedHttpError(view, request(SHOP, true), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertTrue(shownHtml().contains("Código de sistema erróneo") && shownHtml().contains("AndroidPrinter.volverAConfigurar()"))

        // A finished page is saved as last_url and gets the receipt size pushed into its
        // localStorage.
        client.onPageFinished(view, "$SHOP/ventas")
        assertEquals("$SHOP/ventas", app.getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE).getString("last_url", null))
        assertEquals("localStorage.setItem('receipt_size', '58');", web.lastEvaluatedJavascript)

        // Shop URLs stay in the WebView; another host returns true and opens outside it through a
        // VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request("$SHOP/ventas", true)))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://otra.example/pagar", true)))
        assertEquals(Uri.parse("https://otra.example/pagar"), shadowOf(activity).nextStartedActivity.data)

        val granted = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> granted[origin] = allow }
        // Location is granted only to the shop's origin; any other origin is refused.
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://tienda.example", callback)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://otra.example", callback)
        assertEquals(mapOf("https://tienda.example" to true, "https://otra.example" to false), granted)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInPageElseCloses() {
        // Back first steps back within the page history, and finishes the activity only when there
        // is no history left.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
