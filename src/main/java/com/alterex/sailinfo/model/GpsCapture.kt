/*
 * Serializable GPS fix holding coordinates as text, with an optional timestamp and label.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

@Serializable
data class GpsCapture(
    val lat: String,
    val long: String,
    val timestamp: Long = 0L,
    val label: String = ""
)
