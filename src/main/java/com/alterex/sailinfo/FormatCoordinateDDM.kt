package com.alterex.sailinfo

import java.util.Locale
import kotlin.math.abs

/**
 * Degrees and decimal minutes with the hemisphere letter, e.g. 51.579230 -> "51° 34.7538' N", the
 * form util.StartLineCalculations.parseDDM reads back.
 */
fun formatCoordinateDDM(value: Double, isLat: Boolean): String {
    val hemisphere = if (isLat) (if (value < 0) "S" else "N") else (if (value < 0) "W" else "E")
    val absolute = abs(value)
    val degrees = absolute.toInt()
    val minutes = (absolute - degrees) * 60.0
    return String.format(Locale.US, "%d° %.4f' %s", degrees, minutes, hemisphere)
}
