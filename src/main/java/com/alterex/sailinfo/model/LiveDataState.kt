/*
 * Holds one immutable snapshot of position, motion and wind readings; every numeric field defaults
 * to null, while source, NMEA status and the raw log start with text defaults or empty.
 */
package com.alterex.sailinfo.model

data class LiveDataState(
    val lat: Double? = null,
    val long: Double? = null,
    val twa: Double? = null,
    val tws: Double? = null,
    val awa: Double? = null,
    val aws: Double? = null,
    val heading: Double? = null,
    val twd: Double? = null,
    val sog: Double? = null,
    val cog: Double? = null,
    val stw: Double? = null,
    val source: String = "None",
    val accuracy: Float? = null,
    val lastGpsTime: Long? = null,
    val nmeaStatus: String = "Disconnected",
    val nmeaRawLog: List<String> = emptyList()
)
