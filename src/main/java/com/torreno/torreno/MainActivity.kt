/*
 * Wraps a web site in an Android activity with native printer support. On first launch it builds a
 * setup form in code that saves a site key, a printer link (network or Bluetooth), the receipt
 * width and the drawer and cut flags. Later launches open the site built from that key in a
 * full-window WebView. The page calls native code through JavaScript bridges to print, open the
 * cash drawer, scan barcodes, toggle fullscreen and share, and onActivityResult hands scan and
 * file-chooser results back to the page. Printer settings are kept in the "app_settings"
 * preferences and copied into the shared PrinterConfig object before sendToPrinter is called,
 * while the last page and the fullscreen flag use their own preference files.
 */
package com.torreno.torreno

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.journeyapps.barcodescanner.CaptureActivity
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID

/**
 * Shows two screens in turn, the setup form and the WebView container, and setContentView swaps
 * between them. webView is lateinit, so the back and resume handlers check isInitialized before
 * they touch it.
 */
class MainActivity : ComponentActivity() {

    private lateinit var container: FrameLayout
    private lateinit var webView: WebView
    /**
     * onActivityResult matches this request code to route the picked Uri back to filePathCallback.
     */
    private val FILE_CHOOSER_REQUEST_CODE = 1000
    /**
     * Serves both as the camera permission request code and as the request code for the scanner
     * activity result.
     */
    private val SCAN_BARCODE_REQUEST = 2001
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it, and onActivityResult
     * answers it and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the Bluetooth pick from the device dialog until the save or test button copies it into
     * preferences and PrinterConfig. It is preloaded from the saved settings when the form opens.
     */
    private var selectedBluetoothName: String? = null
    private var selectedBluetoothMac: String? = null
    /**
     * Lazy because getSharedPreferences needs the activity's base context, which is not attached
     * yet while fields are being initialised.
     */
    private val PREFS by lazy {
        getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }

    /**
     * Exposed to page scripts as the global AndroidPrinter. Bridge methods run on a WebView
     * thread, not the main thread, so anything that touches views or toasts goes through
     * runOnUiThread.
     */
    inner class AndroidPrinterInterface {
        /**
         * Reads per-slot keys ending in _$slot instead of the global keys that onCreate loads. An
         * empty type means network: for slot "2" with printer_ip_2 set and no port key, the data
         * goes to that IP on port 9100. Any other type uses the saved Bluetooth MAC. When the
         * address is missing, the only result is a toast.
         */
        private fun sendToSlot(slot: String, data: ByteArray) {
            val type = PREFS.getString("printer_type_$slot", "") ?: ""
            if (type == "") {
                val ip = PREFS.getString("printer_ip_$slot", null)
                val port = PREFS.getInt("printer_port_$slot", 9100)
                if(!ip.isNullOrEmpty()){
                    PrinterConfig.ip = ip
                    PrinterConfig.port = port
                    sendToPrinter(data, this@MainActivity)
                } else runOnUiThread {
                    Toast.makeText(this@MainActivity, "No hay IP configurada para impresora $slot", Toast.LENGTH_SHORT).show()
                }
            } else {
                val mac = PREFS.getString("printer_bt_mac_$slot", null)
                val name = PREFS.getString("printer_bt_name_$slot", null)
                if(!mac.isNullOrEmpty()) {
                    PrinterConfig.btMac = mac
                    PrinterConfig.btName = name
                    sendToPrinter(data, this@MainActivity)
                } else runOnUiThread {
                    Toast.makeText(this@MainActivity, "No hay Bluetooth configurado para impresora $slot", Toast.LENGTH_SHORT).show()
                }
            }
        }
        /**
         * Returns raster bytes followed by the UTF-8 text. An image of 1x1 pixels or smaller
         * counts as no image, so a placeholder pixel yields text only. If decoding fails (bad
         * Base64, or decodeByteArray returning null so that reading width throws), the catch
         * returns just the text bytes.
         */
        private fun buildData(base64Image: String, text: String): ByteArray {
            return try {
                val bytes = Base64.decode(base64Image, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                val textBytes = text.toByteArray(Charsets.UTF_8)
                if (bitmap.width <= 1 && bitmap.height <= 1) {
                    textBytes
                } else {
                    bitmapToRasterESCChunks(bitmap, this@MainActivity) + textBytes
                }
            } catch (e: Exception) {
                e.printStackTrace()
                text.toByteArray(Charsets.UTF_8)
            }
        }
        /**
         * Sends only the ESC p drawer pulse, passing true as the third argument to sendToPrinter.
         * Any exception is caught and printed, so it never reaches the page.
         */
        @JavascriptInterface
        fun abrirCajon() {
            val drawerPulse = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()) // ESC p: pulso del cajón
            try {
                sendToPrinter(drawerPulse, this@MainActivity, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Builds the job as ESC @ init, then the raster image, one line feed, and the text plus
         * two newlines. The text is encoded as ISO-8859-1 here, unlike print and buildData, so é
         * becomes the single byte 0xE9 and characters outside that set become '?'. Failures are
         * only logged.
         */
        @JavascriptInterface
        fun printWithImage(base64Image: String, text: String) {
            try {
                val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                // 🖼️ Generar raster y asegurar texto en ISO-8859-1
                val imageData = bitmapToRasterESCChunks(bitmap, this@MainActivity)
                val escParamBytes = byteArrayOf(
                        0x1B, 0x40,  // Init
                )
                // 🧾 Texto → ISO-8859-1
                val textBytes = (text + "\n\n").toByteArray(Charsets.ISO_8859_1)
                val lineFeed = '\n'.code.toByte()

                // 📦 Armar datos finales: Imagen → Texto
                val fullData = escParamBytes + imageData + byteArrayOf(lineFeed) + textBytes
                sendToPrinter(fullData, this@MainActivity)

                println("✅ Impresión enviada (modo estándar, sin page length)")
            } catch (e: Exception) {
                e.printStackTrace()
                println("❌ Error en printWithImage: ${e.message}")
            }
        }
        /**
         * Sends the text as UTF-8 with no init bytes and no image, so 'ñ' goes out as two bytes.
         * Unlike the other print bridges it has no try/catch.
         */
        @JavascriptInterface
        fun print(text: String) {
            val data = text.toByteArray(Charsets.UTF_8)
            sendToPrinter(data, this@MainActivity)
        }

        /**
         * Image only: it decodes the Base64, converts the bitmap to raster chunks and sends them,
         * with no init bytes and no text.
         */
        @JavascriptInterface
        fun printBitmap(base64Image: String) {
            try {
                val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                val data = bitmapToRasterESCChunks(bitmap, this@MainActivity)
                sendToPrinter(data, this@MainActivity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The 404 page's button calls this. The form must be built on the main thread because
         * bridge calls arrive on a WebView thread.
         */
        @JavascriptInterface
        fun volverAConfigurar() {
            runOnUiThread { showSetupForm() }
        }
        /**
         * Lets the page start a scan. The result comes back later through onActivityResult as a
         * call to window.mostrarCodigoEscaneado.
         */
        @JavascriptInterface
        fun escanearCodigoDesdeWeb() {
            escanearCodigo()
        }
    }


    /**
     * Without camera permission it only asks for it and starts no scan, so the page has to call
     * again after the user grants it. With permission it starts CaptureActivity in barcode mode,
     * and the result comes back under SCAN_BARCODE_REQUEST.
     */
    @JavascriptInterface
    fun escanearCodigo() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                SCAN_BARCODE_REQUEST
            )
        } else {
            val intent = Intent(this, CaptureActivity::class.java).apply {
                action = "com.google.zxing.client.android.SCAN"
                putExtra("SCAN_MODE", "BARCODE_MODE")
            }
            startActivityForResult(intent, SCAN_BARCODE_REQUEST)
        }
    }

    /**
     * Whether web_url is saved decides the first screen. If it is, the global printer keys go into
     * PrinterConfig before the page loads, with the port defaulting to 9100 and the IP to an empty
     * string. If it is not, the setup form is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars. In normal mode applyFullscreenState later pads
        // the container back by the bar heights.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val savedUrl = PREFS.getString("web_url", null)
        val printerType = PREFS.getString("printer_type", "") ?: ""

        val printerIp = PREFS.getString("printer_ip", null)
        val printerBtMac = PREFS.getString("printer_bt_mac", null)
        if (savedUrl != null ) {
            PrinterConfig.printerType = printerType
            PrinterConfig.ip = printerIp ?: ""
            PrinterConfig.port = PREFS.getInt("printer_port", 9100)
            PrinterConfig.btName = PREFS.getString("printer_bt_name", null)
            PrinterConfig.btMac = printerBtMac

            loadWebView(savedUrl)
        } else {
            showSetupForm()
        }

        // Back steps through the WebView history while it can and otherwise closes the activity.
        // On the setup form there is no WebView yet, so back finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

    }
    /**
     * Looks up the platform status bar dimension by name. An identifier of 0 means it was not
     * found, which gives 0 padding.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Same lookup for the navigation bar, giving 0 when the platform has no such dimension.
     */
    private fun getNavigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Builds the whole settings screen in code, prefilled from app_settings, and makes it the
     * content view. Nothing is stored until the save or test button is pressed.
     */
    private fun showSetupForm() {
        val prefs = PREFS

        val savedUrl = prefs.getString("web_url", "") ?: ""
        // Strips the fixed site prefix and the "/public" suffix that the save button wraps around
        // the key, so the field shows only the key the user typed.
        val cleanedUrl = savedUrl
            .removePrefix("https://tienda.example/")
            .removeSuffix("/public")

        val printerType = prefs.getString("printer_type", "") ?: ""
        val printerIp = prefs.getString("printer_ip", "") ?: ""
        val printerPort = prefs.getInt("printer_port", 9100)

        val receiptSize = prefs.getString("receipt_size", "80") ?: "80"


        // Preloads the saved Bluetooth device, so saving again without opening the dialog keeps
        // the same device. This is applied only when a name was saved.
        val selectedBTName = prefs.getString("printer_bt_name", null)
        val selectedBTMac = prefs.getString("printer_bt_mac", null)
        if(selectedBTName != null) {
            selectedBluetoothName = selectedBTName
            selectedBluetoothMac = selectedBTMac
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 100, 50, 50)
        }

        val titleView = TextView(this).apply {
            text = ""
            textSize = 24f
            setTextColor(android.graphics.Color.BLACK)
            gravity = android.view.Gravity.CENTER
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        val urlInput = EditText(this).apply {
            hint = "Clave del sistema"
            setText(cleanedUrl)
        }

        val radioGroup = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val rbNetwork = RadioButton(this).apply {
            text = "Red (IP)"
            id = View.generateViewId()
            // An empty saved type selects network, matching how the rest of the code reads "" as
            // IP printing. An unknown saved type leaves both buttons unchecked.
            isChecked = printerType == ""
        }
        val rbBluetooth = RadioButton(this).apply {
            text = "Bluetooth"
            id = View.generateViewId()
            isChecked = printerType == "bluetooth"
        }
        radioGroup.addView(rbNetwork)
        radioGroup.addView(rbBluetooth)

        val ipInput = EditText(this).apply {
            hint = "IP de la impresora"
            setText(printerIp)
        }
        val portInput = EditText(this).apply {
            hint = "Puerto"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(printerPort.toString())
        }

        val selectBluetoothBtn = Button(this).apply {
            text = "Seleccionar impresora Bluetooth"
            // Starts hidden unless Bluetooth was saved. The radio listener below toggles it
            // together with the IP fields.
            visibility = if (printerType == "bluetooth") View.VISIBLE else View.GONE
            setOnClickListener {
                // If the Bluetooth permission has to be requested, the dialog is not opened, so
                // the user taps again after granting it.
                if (checkBluetoothPermissions())
                    selectBluetoothDevice()
            }
        }
        // Saves only the printer type right away and then tests the chosen link. IP, port and
        // device go into PrinterConfig, and of those only the Bluetooth pick is also written to
        // preferences here.
        val testButton = Button(this).apply {
            text = "Probar impresión"
            setOnClickListener {
                val isBluetooth = rbBluetooth.isChecked

                PrinterConfig.printerType = if (isBluetooth) "bluetooth" else ""
                getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit().putString("printer_type", PrinterConfig.printerType).apply()
                if(!isBluetooth) {
                    val ip = ipInput.text.toString()
                    // A blank or non-numeric port falls back to 9100, so "abc" or an empty field
                    // both give 9100.
                    val port = portInput.text.toString().toIntOrNull() ?: 9100

                    if (ip.isBlank()) {
                        Toast.makeText(this@MainActivity, "Debes ingresar una IP válida", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }

                    PrinterConfig.ip = ip
                    PrinterConfig.port = port

                    // 📡 Prueba de conexión en thread
                    Thread {
                        try {
                            val socket = Socket(ip, port)
                            socket.close()
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Conexión exitosa con la impresora IP", Toast.LENGTH_SHORT).show()

                                // 👉 ahora sí mandamos la impresión
                                val testData = "\nPrueba de impresión\nDesde Android App\n\n".toByteArray()
                                // The actual test print runs in runOnUiThread only after the probe
                                // connected. Its boolean result picks the toast text.
                                val success = sendToPrinter(testData, this@MainActivity)
                                Toast.makeText(
                                    this@MainActivity,
                                    if (success) "Impresión enviada correctamente" else "Error al imprimir",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "No se pudo conectar con la impresora IP", Toast.LENGTH_LONG).show()
                            }
                        }
                    }.start()

                } else {
                    // Bluetooth
                    if(selectedBluetoothMac == null){
                        Toast.makeText(this@MainActivity, "Selecciona una impresora Bluetooth", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    PrinterConfig.btName = selectedBluetoothName
                    PrinterConfig.btMac = selectedBluetoothMac
                    getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                            .edit()
                            .putString("printer_bt_name", PrinterConfig.btName)
                            .putString("printer_bt_mac", PrinterConfig.btMac)
                            .apply()
                    // The Bluetooth test writes straight to an RFCOMM socket instead of calling
                    // sendToPrinter, so it checks the chosen device directly.
                    Thread {
                        var socket: BluetoothSocket? = null
                        try {
                            val adapter = BluetoothAdapter.getDefaultAdapter()
                            val device = adapter.getRemoteDevice(selectedBluetoothMac)

                            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") // SPP
                            socket = device.createRfcommSocketToServiceRecord(uuid)

                            // connect() blocks until the link is up or fails, which is why this
                            // runs on a worker thread. On failure the catch closes the socket and
                            // shows the message.
                            socket.connect()
                            val out = socket.outputStream

                            // --- Prueba secuencial ---
                            val testText = """
\n\n*** AcmePOS ***
\n=====================
\nPrueba de impresión
\nDesde Android App
\nESC/POS - GB2312 ✓
\n=====================
\n\n\n
""".trimIndent().replace("\n", "\r\n")

                            // Encoded with the GB2312 charset, then sent before the cut command,
                            // with a short pause after each flush.
                            val textBytes = testText.toByteArray(Charset.forName("GB2312"))
                            out.write(textBytes) // texto
                            out.flush()
                            Thread.sleep(100)

                            out.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0: corte
                            out.flush()
                            Thread.sleep(100)

                            // 🧾 Cerrar limpio
                            out.close()
                            socket.close()

                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "✅ Impresión enviada correctamente", Toast.LENGTH_SHORT).show()
                            }

                        } catch (e: Exception) {
                            runCatching { socket?.close() }
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "❌ Error al imprimir: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }.start()
                }
            }
        }
        // If the saved size is neither "58" nor "80", neither button starts checked, and saving
        // then writes "80".
        val radioGroupSize = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val rb58 = RadioButton(this).apply {
            text = "58 mm"
            id = View.generateViewId()
            isChecked = receiptSize == "58"
        }
        val rb80 = RadioButton(this).apply {
            text = "80 mm"
            id = View.generateViewId()
            isChecked = receiptSize == "80"
        }

        radioGroupSize.addView(rb58)
        radioGroupSize.addView(rb80)

        // cut_paper defaults to on and open_drawer to off. This screen only stores them.
        val cutPaperCheckBox = CheckBox(this).apply {
            text = "Cortar papel automáticamente"
            isChecked = prefs.getBoolean("cut_paper", true)
        }

        val openDrawerCheckBox = CheckBox(this).apply {
            text = "Abrir cajón de efectivo"
            isChecked = prefs.getBoolean("open_drawer", false)
        }
        // Rebuilds the full site URL from the key, writes the settings through one editor and
        // mirrors the printer values into PrinterConfig before loading the page. Only the branch
        // for the chosen type is written, so switching to Bluetooth leaves the old IP keys in
        // place, and the reverse.
        val saveButton = Button(this).apply {
            text = "Guardar y continuar"
            setOnClickListener {
                val clave = urlInput.text.toString().trim()
                if (clave.isBlank()) {
                    Toast.makeText(this@MainActivity, "Ingresa una clave válida", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The key is trimmed first, so "  abc " is saved inside the URL as "abc".
                val url = "https://tienda.example/$clave/public"
                val printerType = if (rbBluetooth.isChecked) "bluetooth" else ""

                val editor = prefs.edit()
                editor.putString("web_url", url)
                editor.putString("printer_type", printerType)
                PrinterConfig.printerType = printerType

                if (printerType == "") {
                    val ip = ipInput.text.toString()
                    val port = portInput.text.toString().toIntOrNull() ?: 9100
                    editor.putString("printer_ip", ip)
                    editor.putInt("printer_port", port)
                    PrinterConfig.ip = ip
                    PrinterConfig.port = port
                } else{
                    // selectedBluetoothMac is still null if no device was picked, and putString
                    // with null removes the key.
                    editor.putString("printer_bt_name", selectedBluetoothName)
                    editor.putString("printer_bt_mac", selectedBluetoothMac)
                    PrinterConfig.btName = selectedBluetoothName
                    PrinterConfig.btMac = selectedBluetoothMac
                }
                editor.putString("receipt_size", if (rb58.isChecked) "58" else "80")
                editor.putBoolean("cut_paper", cutPaperCheckBox.isChecked)
                editor.putBoolean("open_drawer", openDrawerCheckBox.isChecked)

                // commit() writes synchronously and returns whether it succeeded, so a failed
                // write stops here before the page opens.
                val success = editor.commit()
                if (!success) {
                    Toast.makeText(this@MainActivity, "No se pudo guardar la configuración", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Location permission is only requested, not awaited, so the page loads at once.
                // The request reuses code 1, the same code as the Bluetooth request.
                if (ContextCompat.checkSelfPermission(this@MainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 1)
                }

                loadWebView(url)
            }
        }

        val promoText = TextView(this).apply {
            text = "Powered by Acme"
            textSize = 14f
            setTextColor(android.graphics.Color.GRAY)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 50, 0, 0)
        }
        // Reacts only to changes, not to the checked state set when the buttons were created.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val isBluetoothSelected = checkedId == rbBluetooth.id

            // IP solo cuando es red
            ipInput.visibility = if (isBluetoothSelected) View.GONE else View.VISIBLE
            portInput.visibility = if (isBluetoothSelected) View.GONE else View.VISIBLE
            // Bluetooth solo cuando es bluetooth
            selectBluetoothBtn.visibility = if (isBluetoothSelected) View.VISIBLE else View.GONE
        }

        // The order of addView is the order on screen, so the save button sits above the test
        // button.
        layout.addView(titleView)
        layout.addView(urlInput)
        layout.addView(radioGroup)
        layout.addView(ipInput)
        layout.addView(portInput)
        layout.addView(selectBluetoothBtn)
        layout.addView(radioGroupSize)
        layout.addView(cutPaperCheckBox)
        layout.addView(openDrawerCheckBox)
        layout.addView(saveButton)
        layout.addView(testButton)
        layout.addView(promoText)

        setContentView(layout)
    }


    /**
     * Exposed as AndroidFullscreen. The toggle flips the shared fullscreenMode, stores it in
     * AppPrefs and reapplies it, all on the UI thread because it changes window flags.
     */
    inner class AndroidFullscreen {
        @JavascriptInterface
        fun toggleFullscreen() {
            runOnUiThread {
              fullscreenMode = !fullscreenMode
              // Guarda el estado para persistencia
              getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("fullscreen_enabled", fullscreenMode).apply()
              applyFullscreenState()
            }
        }
    }

    /**
     * Read from AppPrefs in loadWebView, so the choice survives restarts. It can only be applied
     * after loadWebView has built container.
     */
    private var fullscreenMode = false

    /**
     * Starts the foreground service, builds and configures a new WebView with its bridges, wraps
     * it in container and makes that the content view. Each call creates a fresh WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebView(url: String) {
        // Starts TcpServerService on every page load, before the WebView exists.
        startTcpServerService()

        val prefs = getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE)
        val lastUrl = prefs.getString("last_url", null)
        // Resumes the last page only when it lies under the configured URL. With url U and a saved
        // last_url of U + "/ventas", the saved page opens. After the key changes, the old last_url
        // no longer starts with U, so U is used.
        val finalUrl = if (lastUrl != null && lastUrl.startsWith(url)) lastUrl else url

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.setGeolocationEnabled(true)
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures replace the page with the offline notice; failed
                    // images or scripts are ignored.
                    if (request.isForMainFrame) {
                        runOnUiThread {
                            val errorHtml = "<h2 style='text-align:center;margin-top:50%'>Sin conexión a internet</h2>" +
                                "<br>" +
                                "<div style='text-align:center'><button onclick=\"location.reload()\">Reintentar</button></div>"

                            view.loadData(errorHtml, "text/html", "utf-8")
                        }
                    }
                }
                @Suppress("DEPRECATION")
                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)

                    // Only a main-frame 404 is read as a wrong key, and its button calls the
                    // AndroidPrinter bridge to reopen setup. Other status codes leave the server's
                    // page as it is.
                    if (request.isForMainFrame && errorResponse.statusCode == 404) {
                        runOnUiThread {
                            val errorHtml = "<h2 style='text-align:center;margin-top:50%'>Código de sistema erróneo</h2>" +
                                "<br>" +
                                "<div style='text-align:center'>" +
                                "<button onclick=\"AndroidPrinter.volverAConfigurar()\">Volver a configurar</button>" +
                                "</div>"

                            view.loadData(errorHtml, "text/html", "utf-8")
                        }
                    }
                }
                // Solo la web configurada se abre aquí, con los puentes nativos; otro sitio se abre fuera de la app
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Subframe navigations always stay in the WebView. Only main-frame loads to
                    // another origin go to Android, and returning true cancels them here.
                    if (!request.isForMainFrame || isSameOrigin(request.url.toString(), finalUrl)) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    } catch (e: ActivityNotFoundException) {
                        Log.e("WebView", "Sin aplicación para ${request.url}", e)
                    }
                    return true
                }
                // Stores the finished URL for the next start (see finalUrl) and writes
                // receipt_size into the page's localStorage after every load, so the page always
                // sees the current width.
                override fun onPageFinished(view: WebView, url: String) {
                    val webPrefs = getSharedPreferences("WebViewPrefs", Context.MODE_PRIVATE)
                    webPrefs.edit().putString("last_url", url).apply()

                    val printPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    val receiptSize = printPrefs.getString("receipt_size", "80") ?: "80"

                    view.evaluateJavascript(
                            "localStorage.setItem('receipt_size', '$receiptSize');",
                            null
                    )
                }
            }

            webChromeClient = object : WebChromeClient() {

            // Returning true takes over the request, so the callback must be answered later, which
            // onActivityResult does.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallbackLocal: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                // Si hay un callback previo, lo anulamos
                filePathCallback?.onReceiveValue(null)
                filePathCallback = filePathCallbackLocal

                // Accepts any MIME type from openable sources, wrapped in a system chooser.
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

                val chooser = Intent.createChooser(intent, "Selecciona archivo")
                this@MainActivity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE)
                return true
            }
                // Concede el permiso de geolocalización solo al origen de la web configurada
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    // Passing false as the last argument means the decision is not remembered, so
                    // WebView asks again on later prompts.
                    val allowed = isSameOrigin(origin, finalUrl)
                    callback.invoke(origin, allowed, false)
                }
            }

            // These names become global objects in the page, so scripts call for example
            // AndroidPrinter.printBitmap(...) or AndroidFullscreen.toggleFullscreen().
            addJavascriptInterface(AndroidPrinterInterface(), "AndroidPrinter")
            addJavascriptInterface(AndroidFullscreen(), "AndroidFullscreen")
            addJavascriptInterface(AndroidShare(context), "AndroidShare")

            // Fetches the file itself on a worker thread, sending the WebView's user agent and
            // cookies so that downloads needing a session work, and saves it into Downloads
            // through MediaStore.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                try {
                    val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                    // Cookies are read before the thread starts, from the cookie store that the
                    // WebView uses.
                    val cookies = CookieManager.getInstance().getCookie(url)

                    Thread {
                        var input: InputStream? = null
                        try {
                            val connection = URL(url).openConnection()
                            connection.addRequestProperty("User-Agent", userAgent)
                            if (cookies != null) {
                                connection.addRequestProperty("Cookie", cookies)
                            }

                            input = connection.getInputStream()

                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                                put(MediaStore.MediaColumns.MIME_TYPE, mimetype)
                                // RELATIVE_PATH and MediaStore.Downloads require API 29 or later.
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                            }

                            val resolver = contentResolver
                            // A null insert is turned into an IOException, so it ends in the same
                            // error toast as any other failure.
                            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                                ?: throw IOException("No se pudo crear $filename en Descargas")

                            // use closes the output stream and the finally block closes the input,
                            // so both are released on failure too.
                            resolver.openOutputStream(uri).use { output ->
                                input.copyTo(output!!)
                            }

                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Descarga completada: $filename", Toast.LENGTH_LONG).show()
                            }

                        } catch (e: Exception) {
                            Log.e("DownloadError", "Error en descarga", e)
                            runOnUiThread {
                                Toast.makeText(this@MainActivity, "Error al descargar", Toast.LENGTH_SHORT).show()
                            }
                        } finally {
                            runCatching { input?.close() }
                        }
                    }.start()

                } catch (e: Exception) {
                    Log.e("DownloadError", "Excepción al iniciar descarga", e)
                    Toast.makeText(this@MainActivity, "Error al iniciar descarga", Toast.LENGTH_SHORT).show()
                }
            }
            loadUrl(finalUrl)
        }

        // ✅ Importante: envolver y controlar padding en el contenedor, NO en la WebView
        container = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(webView)
        }
        setContentView(container)
        // The flag is read and applied only after container exists, because applyFullscreenState
        // sets padding on it.
        fullscreenMode = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                .getBoolean("fullscreen_enabled", false)
        applyFullscreenState()
        // Runs after applyFullscreenState because on older versions that method overwrites
        // systemUiVisibility, which would drop this light status bar flag.
        window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    /**
     * Routes two kinds of results by request code. A cancelled or empty pick answers the chooser
     * with null, which the page sees as no file, and the callback is then cleared so the next
     * chooser starts fresh.
     */
    @Deprecated("Use registerForActivityResult instead")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {

            val results = if (resultCode == Activity.RESULT_OK && data != null) {
                arrayOf(data.data!!)
            } else {
                null
            }

            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }

        if (requestCode == SCAN_BARCODE_REQUEST && resultCode == Activity.RESULT_OK) {
            val codigo = data?.getStringExtra("SCAN_RESULT") ?: ""
            // El código se pasa como literal JS escapado
            webView.evaluateJavascript("window.mostrarCodigoEscaneado(${JSONObject.quote(codigo)})", null)
        }
    }

    /**
     * Goes back in the WebView history when there is any. With no WebView (setup form) or at the
     * first page, it falls through to the default back action.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Compares scheme and host ignoring case, and port exactly. The first string must have a
     * scheme and a host, so a relative string never matches. Uri.getPort is -1 when no port is
     * written, so a URL with its default port spelled out does not match the same URL without it.
     */
    private fun isSameOrigin(first: String, second: String): Boolean {
        val a = Uri.parse(first)
        val b = Uri.parse(second)
        return a.scheme != null && a.host != null &&
            a.scheme.equals(b.scheme, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            a.port == b.port
    }

    /**
     * startForegroundService exists from API 26.
     */
    private fun startTcpServerService() {
        val intent = Intent(this, TcpServerService::class.java)
        startForegroundService(intent)
    }
    // ---------------------------- BLUETOOTH ----------------------------
    private fun checkBluetoothPermissions(): Boolean {
        // On API 31 and later, BLUETOOTH_CONNECT is a runtime permission. If it is missing, this
        // requests it and returns false, so the caller stops. On older versions it always returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT),
                    1
                )
                return false
            }
        }
        return true
    }
    /**
     * Runs only when a WebView exists. After 200 ms it scrolls one pixel down and back and
     * invalidates, which makes the WebView redraw without moving the page.
     */
    override fun onResume() {
        super.onResume()
        // 👇 Forzar un repintado mínimo
        if (::webView.isInitialized) {
            webView.postDelayed({
                webView.scrollBy(0, 1)
                webView.scrollBy(0, -1)
                webView.invalidate()
            }, 200)
        }
    }
    /**
     * Lists only devices that are already paired. With none, it sends the user to the Bluetooth
     * settings instead. The pick is kept in the selected fields, and only the form's buttons save
     * it.
     */
    private fun selectBluetoothDevice() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth no está disponible en este dispositivo", Toast.LENGTH_LONG).show()
            return
        }

        if (!adapter.isEnabled) {
            Toast.makeText(this, "Bluetooth está desactivado", Toast.LENGTH_SHORT).show()
            return
        }

        val devices = adapter.bondedDevices
        if (devices.isEmpty()) {
            // 🔹 Caso controlado: no hay emparejados → abrir ajustes Bluetooth
            Toast.makeText(this, "No hay impresoras emparejadas. Abriremos la configuración Bluetooth.", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            startActivity(intent)
            return
        }

        // 🔹 Si hay dispositivos emparejados mostrar diálogo normalmente
        val names = devices.map { it.name }.toTypedArray()
        val addresses = devices.map { it.address }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Selecciona una impresora")
        builder.setItems(names) { _, which ->
            selectedBluetoothName = names[which]
            selectedBluetoothMac = addresses[which]

            Toast.makeText(this, "Seleccionado: $selectedBluetoothName", Toast.LENGTH_SHORT).show()
        }
        builder.show()
    }

    /**
     * Fullscreen hides both bars and removes the container padding. Normal mode shows the bars and
     * pads the container by their heights, since onCreate lets content draw behind them. API 30
     * and later use WindowInsetsController, and older versions use systemUiVisibility flags.
     */
    private fun applyFullscreenState() {
        if (fullscreenMode) {
            // 🔸 Forzar pantalla completa (sin padding para fullscreen real)
            container.setPadding(0, 0, 0, 0)

            // IMMERSIVE_STICKY lets a swipe reveal the bars briefly without leaving fullscreen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
            } else {
                window.setDecorFitsSystemWindows(false)
                val controller = window.insetsController
                controller?.let {
                    it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // On API 30 and later the bars likewise reappear briefly on swipe and then
                    // hide again.
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }

        } else {
            // 🔹 Modo normal: controlar padding del contenedor, no de la web
            container.setPadding(
                    0,
                    getStatusBarHeight(),
                    0,
                    getNavigationBarHeight()
            )

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            } else {
                window.setDecorFitsSystemWindows(true)
                val controller = window.insetsController
                controller?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        }
    }

}
