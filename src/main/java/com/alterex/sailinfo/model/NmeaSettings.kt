/*
 * Groups the options for taking NMEA data from a network source, with defaults that fill any field
 * missing from input.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates its encoder and decoder; since every field is val, use copy() to
 * change settings.
 */
@Serializable
data class NmeaSettings(
    val useExternalNmea: Boolean = false,
    val ipAddress: String = "192.168.1.1",
    val port: Int = 10110,
    val protocol: String = "TCP",
    val useInternalGpsAsFallback: Boolean = true,
    val useNmeaGps: Boolean = false,
    val recordNmeaLog: Boolean = false,
    val isLiveEnabled: Boolean = false
)
