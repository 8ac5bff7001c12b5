/*
 * Holds printer settings in memory for the whole process; only the type "bluetooth" selects
 * Bluetooth.
 */
package com.torreno.torreno

object PrinterConfig {
    var printerType: String = ""
    var ip: String = ""
    var port: Int = 9100
    var btName: String? = null
    var btMac: String? = null

    val isBluetooth: Boolean
        get() = printerType == "bluetooth"
}
