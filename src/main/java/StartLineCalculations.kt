import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object StartLineCalculations {

    /**
     * Mean Earth radius in metres. Every distance returned here scales linearly with it.
     */
    private const val EARTH_RADIUS_M = 6371000.0

    /**
     * Calculates the distance in meters between two sets of GPS coordinates.
     *
     * This function implements the Haversine formula, which is a standard way to calculate the
     * great-circle distance between two points on a sphere given their longitudes and latitudes.
     *
     * @param lat1 The latitude of the starting point in decimal degrees.
     * @param lon1 The longitude of the starting point in decimal degrees.
     * @param lat2 The latitude of the ending point in decimal degrees.
     * @param lon2 The longitude of the ending point in decimal degrees.
     * @return The great-circle distance between the two points in meters.
     */
    fun haversineDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points. It lies in 0..1 and is 0 for identical
        // points.
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // c is the central angle in radians, 0..π. Multiplying by the radius gives the arc length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return EARTH_RADIUS_M * c
    }

    /**
     * Calculates the initial bearing (forward azimuth) from one GPS point to another.
     *
     * This function determines the compass bearing you would have to travel along a great-circle
     * path from the starting point (lat1, lon1) to the destination point (lat2, lon2).
     * The result is given in degrees from true north, ranging from 0 to 360 degrees.
     *
     * @param lat1 The latitude of the starting point in decimal degrees.
     * @param lon1 The longitude of the starting point in decimal degrees.
     * @param lat2 The latitude of the ending point in decimal degrees.
     * @param lon2 The longitude of the ending point in decimal degrees.
     * @return The initial bearing in degrees from true north.
     */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)

        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)

        val theta = atan2(y, x)
        val deg = Math.toDegrees(theta)
        // atan2 gives -180..180 degrees. Adding 360 before the remainder maps this to [0, 360), so
        // -90 becomes 270 and 180 stays 180.
        return (deg + 360) % 360
    }

    /**
     * Calculates the distance in meters from the current boat position to the start line.
     *
     * This function employs a multi-step process to compute the distance:
     * 1. It calculates the great-circle distance from the inner end of the line to the boat using the Haversine formula.
     * 2. It determines the bearing from the inner end to the boat and the bearing of the line itself.
     * 3. The angle between these two bearings is used to calculate the "cross-track error," which is the
     * perpendicular distance from the boat to the infinite line.
     * 4. If True Wind Direction (TWD) is not provided, this cross-track error is returned as the absolute distance.
     * 5. If TWD is provided, the sign of the distance is taken from the wind's angle relative to the line:
     * negative when that angle is between 0 and 180 degrees, positive otherwise.
     *
     * @param boatLat The current latitude of the boat in decimal degrees.
     * @param boatLon The current longitude of the boat in decimal degrees.
     * @param heading The boat's heading in degrees (not used in the calculation).
     * @param innerLat The latitude of the line's inner point in decimal degrees.
     * @param innerLon The longitude of the line's inner point in decimal degrees.
     * @param outerLat The latitude of the line's outer point in decimal degrees.
     * @param outerLon The longitude of the line's outer point in decimal degrees.
     * @param twd The current True Wind Direction in degrees. Optional.
     * @return The boat's distance to the start line in meters.
     */
    fun distanceToLine(boatLat: Double, boatLon: Double, heading: Double?,
                       innerLat: Double, innerLon: Double,
                       outerLat: Double, outerLon: Double, twd: Double? = null): Double {

        // Great-circle distance from the inner point to the boat
        val r_gps = haversineDistance(innerLat, innerLon, boatLat, boatLon)
        // The inner point is the origin for both bearings, so the sign of the result follows the
        // direction from inner to outer.
        val theta_13_Deg = bearing(innerLat, innerLon, boatLat, boatLon) // Bearing inner point to boat
        val theta_13 = Math.toRadians(theta_13_Deg)
        val theta_12_Deg = bearing(innerLat, innerLon, outerLat, outerLon) // Bearing of the line
        val theta_12 = Math.toRadians(theta_12_Deg)
        // This is the cross-track distance to the infinite great circle through both ends, not to
        // the segment. It is positive when the boat bearing is 0..180 degrees clockwise of the
        // line bearing. For example, a boat 100 m from the inner point at 30 degrees off the line
        // gives about 50 m.
        val rawGpsDist = asin(sin(r_gps / EARTH_RADIUS_M) * sin(theta_13 - theta_12)) * EARTH_RADIUS_M
        println("Line Bearing (A->B): $theta_12_Deg")
        println("Boat Bearing (A->Boat): $theta_13_Deg")
        println("rawGpsDist: $rawGpsDist")

        // heading is never read, so only the position and twd affect the result.
        if(twd != null) {
            // Normalize angle to 0-360 range
            // Angle between wind and line
            val windSideAngle = (twd - theta_12_Deg + 360) % 360
            println("WindSideAngle: $windSideAngle")
            // Wind from 0 to 180 degrees relative to the line makes the distance negative
            val multiplier = if (windSideAngle in 0.0..180.0) -1.0 else 1.0
            println("Multiplier: $multiplier")
            // The final sign is the side sign times the wind multiplier, so the same boat position
            // flips sign when the wind moves across the line.
            val finalDist = rawGpsDist * multiplier
            return finalDist
        }
        // Default result if twd is null
        return abs(rawGpsDist)
    }
}
