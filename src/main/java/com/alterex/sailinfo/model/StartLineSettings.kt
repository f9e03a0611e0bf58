/*
 * Bundles start-sequence timing, target speed, GPS antenna offsets in metres, saved start lines
 * and recent GPS captures into one serializable value with defaults.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

/**
 * Defaults give a five-minute sequence and one StartLine at activeLineIndex 0; callers must keep
 * that index within savedLines.
 */
@Serializable
data class StartLineSettings(
    val sequenceMinutes: Int = 5,
    val sequenceSeconds: Int = 0,
    val isCustomSequence: Boolean = false,
    val targetSpeed: String = "5.0",
    val gpsToBowM: Double = 0.0,
    val gpsToSternM: Double = 0.0,
    val gpsToPortM: Double = 0.0,
    val gpsToStarboardM: Double = 0.0,
    val savedLines: List<StartLine> = listOf(StartLine()),
    val activeLineIndex: Int = 0,
    val recentGpsPositions: List<GpsCapture> = emptyList(),
    val verboseLoggingEnabled: Boolean = false
)
