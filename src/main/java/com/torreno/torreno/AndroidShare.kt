/*
 * Lets page JavaScript share a file. The Base64 payload is written into the app cache under the
 * given name, exposed as a FileProvider content URI and offered through a send chooser.
 */
package com.torreno.torreno

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File

class AndroidShare(private val context: Context) {

    @JavascriptInterface
    fun shareFile(base64Data: String, fileName: String, mimeType: String) {
        val file = File(context.cacheDir, fileName)
        file.writeBytes(Base64.decode(base64Data, Base64.DEFAULT))
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The grant lets whichever app is picked read the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Compartir"))
    }
}
