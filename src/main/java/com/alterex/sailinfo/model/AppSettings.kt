/*
 * Whole settings document; sections absent from the JSON decode to their defaults.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val startLine: StartLineSettings = StartLineSettings(),
    val nmea: NmeaSettings = NmeaSettings()
)
