/*
 * Checks that formatCoordinateDDM writes degrees, decimal minutes and a hemisphere letter that
 * StartLineCalculations.parseDDM reads back to within 1e-6 degrees.
 */
package com.alterex.sailinfo

import com.alterex.sailinfo.util.StartLineCalculations
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatCoordinateTest {
    @Test
    fun ddmTextReadsBackToTheSameValueInEveryHemisphere() {
        // 0.57923 × 60 = 34.7538 minutes, printed to four places.
        assertEquals("51° 34.7538' N", formatCoordinateDDM(51.57923, true))
        for ((value, isLat) in listOf(51.57923 to true, -33.918861 to true, -9.250123 to false, 151.206990 to false, 0.000004 to false)) {
            val text = formatCoordinateDDM(value, isLat)
            val hemisphere = if (isLat) (if (value < 0) "S" else "N") else (if (value < 0) "W" else "E")
            assertEquals(text, hemisphere, text.takeLast(1))
            assertEquals(text, value, StartLineCalculations.parseDDM(text)!!, 1e-6)
        }
    }
}
