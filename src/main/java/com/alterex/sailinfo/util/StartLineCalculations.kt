package com.alterex.sailinfo.util

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object StartLineCalculations {

    private const val EARTH_RADIUS_M = 6_371_000.0

    /**
     * Haversine distance between two GPS coordinates in metres.
     */
    fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EARTH_RADIUS_M * c
    }

    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        val theta = atan2(y, x)
        // Maps atan2's -180..180 range onto 0..360. For example, -90 becomes 270.
        return (Math.toDegrees(theta) + 360) % 360
    }

    /**
     * Distance from boat to line using conservative (worst case) hull corners or GPS.
     */
    fun distanceToLine(
        boatLat: Double, boatLon: Double, heading: Double?,
        pinLat: Double, pinLon: Double,
        cbLat: Double, cbLon: Double,
        twd: Double? = null,
        gpsToBowM: Double = 0.0,
        gpsToSternM: Double = 0.0,
        gpsToPortM: Double = 0.0,
        gpsToStarboardM: Double = 0.0
    ): Double {
        // Calculate signed GPS perpendicular distance to line
        val d13 = haversineDistance(pinLat, pinLon, boatLat, boatLon)
        val theta13Deg = bearing(pinLat, pinLon, boatLat, boatLon)
        val theta12Deg = bearing(pinLat, pinLon, cbLat, cbLon)
        val theta12 = Math.toRadians(theta12Deg)
        
        // Cross-track distance from the pin-to-committee-boat great circle, in metres. It is
        // positive when the boat lies clockwise of that direction (to its right), and negative to
        // its left. With the committee boat at the starboard end, the right is the pre-start side.
        val rawGpsDist = asin(sin(d13 / EARTH_RADIUS_M) * sin(Math.toRadians(theta13Deg) - theta12)) * EARTH_RADIUS_M
        println("[StartLineCalc] GPS Dist: $rawGpsDist (Positive = Right of Line, the pre-start side; negative is OCS)")
        
        // Not negated: positive (right of line) stays positive, and negative (left) is OCS
        val sideMultiplier = 1.0

        if (heading == null) {
            println("[StartLineCalc] No Hdg/COG, using raw GPS offset.")
            return rawGpsDist * sideMultiplier
        }
        
        // Use Heading as primary orientation
        val alpha = Math.toRadians(heading - theta12Deg)
        
        // Hull points in boat-local (X:Stbd, Y:Bow)
        val corners = listOf(
            gpsToStarboardM to gpsToBowM,
            -gpsToPortM to gpsToBowM,
            gpsToStarboardM to -gpsToSternM,
            -gpsToPortM to -gpsToSternM
        )
        
        // dx is the corner's sideways offset toward the right side of the line. For example, at
        // alpha = 90° a bow offset of 3 m adds the full 3 m, and a starboard offset adds nothing.
        val cornerDists = corners.map { (xStbd, yBow) ->
            val dx = xStbd * cos(alpha) + yBow * sin(alpha)
            (rawGpsDist + dx) * sideMultiplier
        }
        
        // The smallest value is the corner closest to or furthest over the line, so the
        // reported distance is the worst case. The list always has four entries, so the fallback
        // is never reached.
        val result = cornerDists.minOrNull() ?: (rawGpsDist * sideMultiplier)
        return result
    }

    fun isOCS(distanceToLine: Double): Boolean {
        // The sign comes from distanceToLine, where negative means the left side of the
        // pin-to-committee-boat direction.
        return distanceToLine < 0.0
    }

    fun lineBias(
        innerLat: Double, innerLon: Double,
        outerLat: Double, outerLon: Double,
        twd: Double
    ): Pair<String, Double> {
        val lineBearing = bearing(innerLat, innerLon, outerLat, outerLon)
        // Bearing perpendicular to the wind
        val perp = (twd + 90.0) % 360.0
        
        // When twd is within 0..360, diff falls in (-360, 360), so a single correction brings it
        // into -180..180.
        var diff = lineBearing - perp
        // Normalize to -180..180
        if (diff > 180) diff -= 360
        if (diff < -180) diff += 360
        
        val absDiff = abs(diff)
        // Within 2 degrees -> SQUARE, diff > 0 -> PORT, diff < 0 -> STARBOARD
        val bias = when {
            absDiff < 2.0 -> "SQUARE"
            // The label depends only on the sign of diff relative to the wind's perpendicular.
            diff > 0 -> "PORT" 
            else -> "STARBOARD"
        }
        
        return bias to absDiff
    }

    /**
     * Estimated time to line in seconds.
     */
    fun timeToLine(distanceM: Double, speedKts: Double): Double? {
        // Near-zero speed returns null instead of dividing by zero or producing huge times.
        if (speedKts <= 0.1) return null
        // Converts knots to m/s. For example, 5 kt = 2.572 m/s, so 100 m takes about 38.9 s.
        val speedMs = speedKts * 0.514444
        // abs makes the time positive on either side of the line.
        return abs(distanceM) / speedMs
    }

    /**
     * Distance between two pins.
     */
    fun lineLength(innerLat: Double, innerLon: Double, outerLat: Double, outerLon: Double): Double {
        return haversineDistance(innerLat, innerLon, outerLat, outerLon)
    }

    /**
     * Port and starboard layline bearings.
     */
    fun laylines(twd: Double, upwindTwa: Double): Pair<Double, Double> {
        val port = (twd + upwindTwa) % 360.0
        // Adding 360 keeps the result non-negative. For example, twd 20 and twa 45 give 335.
        val stbd = (twd - upwindTwa + 360.0) % 360.0
        return port to stbd
    }

    /**
     * Locates the boat's perpendicular projection onto the start line segment.
     * 0 = dead on inner pin, 1 = dead on outer pin.
     */
    fun closestPointOnLine(
        boatLat: Double, boatLon: Double,
        innerLat: Double, innerLon: Double,
        outerLat: Double, outerLon: Double
    ): Double {
        // Flat earth projection for near distances
        val refLat = (innerLat + outerLat) / 2.0
        // The inner pin is the origin, and longitude degrees are scaled to metres at the
        // mid-latitude.
        val cosRef = cos(Math.toRadians(refLat))

        fun toX(lon: Double) = Math.toRadians(lon - innerLon) * EARTH_RADIUS_M * cosRef
        fun toY(lat: Double) = Math.toRadians(lat - innerLat) * EARTH_RADIUS_M

        val bx = toX(outerLon)
        val by = toY(outerLat)
        val px = toX(boatLon)
        val py = toY(boatLat)

        val lenSq = bx * bx + by * by
        if (lenSq == 0.0) return 0.0
        val fraction = (px * bx + py * by) / lenSq
        // A projection beyond either pin is clamped to that end.
        return fraction.coerceIn(0.0, 1.0)
    }

    /**
     * Tidal set and drift.
     */
    fun tidalSetDrift(cog: Double, sog: Double, heading: Double, stw: Double): Pair<Double, Double> {
        val cogRad = Math.toRadians(cog)
        val hdgRad = Math.toRadians(heading)

        val sogE = sog * sin(cogRad)
        val sogN = sog * cos(cogRad)

        val stwE = stw * sin(hdgRad)
        val stwN = stw * cos(hdgRad)

        // Tide vector is ground velocity minus water velocity, in the same units as sog and stw.
        val tideE = sogE - stwE
        val tideN = sogN - stwN

        val drift = sqrt(tideE * tideE + tideN * tideN)
        // atan2(E, N) gives a compass bearing clockwise from north, which is the direction the
        // tide flows toward.
        val set = (Math.toDegrees(atan2(tideE, tideN)) + 360) % 360
        return set to drift
    }

    fun destinationPoint(
        lat: Double,
        lon: Double,
        bearing: Double,
        distanceM: Double
    ): Pair<Double, Double> {
        val latRad = Math.toRadians(lat)
        val lonRad = Math.toRadians(lon)
        val bearingRad = Math.toRadians(bearing)

        val angularDist = distanceM / EARTH_RADIUS_M

        val destLatRad = Math.asin(
            Math.sin(latRad) * Math.cos(angularDist) +
                    Math.cos(latRad) * Math.sin(angularDist) * Math.cos(bearingRad)
        )

        val destLonRad = lonRad + Math.atan2(
            Math.sin(bearingRad) * Math.sin(angularDist) * Math.cos(latRad),
            Math.cos(angularDist) - Math.sin(latRad) * Math.sin(destLatRad)
        )

        // Wraps longitude into -180..180. For example, 190 gives (730 % 360) - 180 = -170.
        return Math.toDegrees(destLatRad) to (Math.toDegrees(destLonRad) + 540) % 360 - 180
    }

    /**
     * Parses a coordinate string like "51.57924" or "51° 34.7538' N" into decimal degrees.
     *
     * Formats accepted:
     * 1. Decimal degrees: 51.57924
     * 2. Degrees Decimal Minutes: 51° 34.7538' N  or  51°34.7538'N
     */
    fun parseDDM(ddm: String): Double? {
        if (ddm.isBlank()) return null
        // Try plain decimal first (e.g. "51.57924")
        ddm.toDoubleOrNull()?.let { return it }

        // DDM format: 51° 34.7538' N  or 051°34.7538'N
        val regex = """(\d+)°\s*(\d+\.?\d*)['']\s*([NSEWnsew])""".toRegex()
        // find accepts the pattern anywhere inside surrounding text.
        val match = regex.find(ddm) ?: return null

        val degrees = match.groupValues[1].toDoubleOrNull() ?: return null
        val minutes = match.groupValues[2].toDoubleOrNull() ?: return null
        val direction = match.groupValues[3].uppercase()

        // For "51° 34.7538' N", this is 51 + 34.7538 / 60 = 51.57923.
        var decimal = degrees + (minutes / 60.0)
        if (direction == "S" || direction == "W") {
            decimal = -decimal
        }
        return decimal
    }
}
