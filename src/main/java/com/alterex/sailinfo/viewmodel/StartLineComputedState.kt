/*
 * Holds one immutable snapshot of values about a start line as a data class, so a changed state is
 * made with copy and compared by value.
 */
package com.alterex.sailinfo.viewmodel

import com.alterex.sailinfo.model.StartLine

/**
 * Every nullable value defaults to null, so an instance built with no arguments carries no
 * readings; lineBias instead defaults to the text "--", both Boolean flags to false, and the four
 * GPS offsets and the target speed to 0.0.
 */
data class StartLineComputedState(
    val distanceToLineM: Double? = null,
    val rawDistanceToLineM: Double? = null,
    val distanceToInnerM: Double? = null,
    val distanceToOuterM: Double? = null,
    val bearingToInner: Double? = null,
    val bearingToOuter: Double? = null,
    val optimalHeading: Double? = null,
    val distToClosestPointM: Double? = null,
    val timeToLineSecs: Double? = null,
    val timeToBurnSecs: Double? = null,
    val lineBias: String = "--",
    val lineBiasDeg: Double? = null,
    val isOCS: Boolean = false,
    val lineLengthM: Double? = null,
    val portLaylineBearing: Double? = null,
    val stbdLaylineBearing: Double? = null,
    val tidalSet: Double? = null,
    val tidalDrift: Double? = null,
    val parallelOffsetM: Double? = null,
    val lineBearing: Double? = null,
    val bowOffsetApplied: Boolean = false,
    val gpsToBowM: Double = 0.0,
    val gpsToSternM: Double = 0.0,
    val gpsToPortM: Double = 0.0,
    val gpsToStarboardM: Double = 0.0,
    val targetSpeedKts: Double = 0.0,
    val activeStartLine: StartLine? = null
)
