import kotlin.math.cos
import kotlin.math.sin

fun main() {
    val bLat = 52.881055
    val bLon = -4.39601
    // Approximate metres per degree of latitude, treated as constant.
    val DEG_LAT_M = 111320.0
    // A degree of longitude shrinks with cos(latitude). At 52.88 degrees this is about 67,200 m.
    val DEG_LNG_M = 111320.0 * cos(Math.toRadians(bLat))

    // Place the pin and committee boat by distance and bearing from the boat
    val (pLat, pLon) = addVector(DEG_LAT_M, DEG_LNG_M, bLat, bLon, 308.0, 271.3)
    // Distances are in metres and bearings in degrees clockwise from north.
    val (cbLat, cbLon) = addVector(DEG_LAT_M, DEG_LNG_M, bLat, bLon, 291.5, 230.8)

    println("Boat: $bLat, $bLon")
    println("Pin(A): $pLat, $pLon")
    println("CB(B):  $cbLat, $cbLon")

    // Simulate the check
    val dist = StartLineCalculations.distanceToLine(bLat, bLon, 62.0, pLat, pLon, cbLat, cbLon, 359.0)
    println("Final distToLine: $dist")
}

private fun addVector(
    latDegreeM: Double,
    lonDegreeM: Double,
    lat: Double,
    lon: Double,
    dist: Double,
    brg: Double
): Pair<Double, Double> {
    // This is a flat-plane offset, close enough only for a few hundred metres away from the poles.
    val brgRad = Math.toRadians(brg)
    // Calculate the "Delta" (Change) in Latitude and Longitude
    // North/South (Y):
    val deltaLat = (dist * cos(brgRad)) / latDegreeM
    // East/West (X): scaled by the metres per degree of longitude at this latitude
    val deltaLon = (dist * sin(brgRad)) / lonDegreeM
    val newLat = lat + deltaLat
    val newLon = lon + deltaLon
    return newLat to newLon
}
