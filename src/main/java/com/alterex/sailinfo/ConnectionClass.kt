/*
 * Holds process-wide mutable values in companion fields, readable and writable from anywhere.
 */
package com.alterex.sailinfo

import java.io.File

class ConnectionClass {

    companion object {
        var myFile: File? = null
        var db_name = ""
        var logname = ""

    }
}
