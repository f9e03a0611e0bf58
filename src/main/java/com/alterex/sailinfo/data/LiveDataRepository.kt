/*
 * Keeps one app-wide live navigation state and publishes it as a StateFlow, fed by the platform
 * fused location provider and by NMEA sentences read from a TCP or UDP socket.
 * startLocationUpdates picks the position source: it restarts the NMEA client whenever settings
 * exist, then starts or stops internal GPS, and only in NMEA mode do NMEA positions reach the
 * state. Each NMEA line goes into a rolling 50-line log, optionally into a file, and then through
 * a parser that copies the new fields into LiveDataState. updateSettings has to run before
 * startLocationUpdates, because the NMEA client does not start without settings and its loop keeps
 * the settings object it started with.
 */
package com.alterex.sailinfo.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.alterex.sailinfo.model.LiveDataState
import com.alterex.sailinfo.model.NmeaSettings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LiveDataRepository private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: LiveDataRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists. Only
         * the application context is kept, so the singleton never holds on to the caller's
         * Activity.
         */
        fun getInstance(context: Context): LiveDataRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LiveDataRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Every writer swaps in a full copy of the current state. Collectors see only the newest
     * value, and equal values are not re-emitted.
     */
    private val _liveData = MutableStateFlow(LiveDataState())
    val liveData: StateFlow<LiveDataState> = _liveData.asStateFlow()

    /**
     * NMEA reads block on sockets, so they run on IO threads instead of the main looper that the
     * GPS callback uses.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    /**
     * A null value means the next getLogFileName call builds a new timestamped name.
     */
    private var currentLogFileName: String? = null
    
    private var nmeaSettings: NmeaSettings? = null
    /**
     * Controls only whether RMC and GGA positions are applied. Wind, heading and water-speed
     * sentences update the state in both modes.
     */
    private var currentModeNmea: Boolean = false
    private var nmeaJob: Job? = null
    /**
     * Volatile because the reader coroutine sets it on an IO thread, while stopNmeaClient closes
     * it from the caller's thread.
     */
    @Volatile
    private var nmeaSocket: java.io.Closeable? = null

    /**
     * The name is built lazily and stays fixed, so every appended line goes to the same file until
     * updateSettings clears it.
     */
    fun getLogFileName(): String {
        if (currentLogFileName == null) {
            // Locale.US keeps the digits ASCII whatever the device locale is, giving names shaped
            // like SailInfo_Log_yyyyMMdd_HHmmss.txt.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            currentLogFileName = "SailInfo_Log_$timeStamp.txt"
        }
        return currentLogFileName!!
    }

    fun updateSettings(nmeaSettings: NmeaSettings) {
        // On the first call there are no earlier settings, so this counts as not recording, and a
        // first call with recording on also starts a fresh file.
        val wasRecording = this.nmeaSettings?.recordNmeaLog ?: false
        this.nmeaSettings = nmeaSettings
        
        // If recording toggle was just turned ON, reset filename to force a fresh log file
        if (nmeaSettings.recordNmeaLog && !wasRecording) {
            currentLogFileName = null
        }
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates(useNmea: Boolean) {
        currentModeNmea = useNmea
        
        // The NMEA client runs in both modes; NMEA positions are only applied when useNmea is set
        startNmeaClient()

        // In NMEA mode the internal GPS is turned off so the two sources do not both overwrite lat
        // and long.
        if (useNmea) {
            stopInternalGps()
        } else {
            startInternalGps()
        }
    }

    fun stopLocationUpdates() {
        stopInternalGps()
        stopNmeaClient()
    }

    @SuppressLint("MissingPermission")
    private fun startInternalGps() {
        Log.d("LiveDataRepo", "Starting Fused Internal GPS")
        // A callback from an earlier start is removed before it is replaced.
        stopInternalGps()
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        }

        // Asks for a fix every 1000 ms but accepts one every 500 ms, and a minimum distance of 0
        // means a boat lying still keeps getting updates.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .setMinUpdateDistanceMeters(0f)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    val sogKnots = if (location.hasSpeed()) {
                        // Platform speed is in m/s and 1.94384 turns it into knots, so 5 m/s
                        // becomes about 9.72 kn.
                        location.speed * 1.94384
                    } else null

                    val cogDegrees = if (location.hasBearing()) {
                        location.bearing.toDouble()
                    } else null

                    // accuracy is the horizontal radius in meters, stored in the accuracy field.
                    val accuracyMeters = if (location.hasAccuracy()) {
                         location.accuracy
                    } else null

                    // Missing speed, bearing or accuracy is written as null, which clears values
                    // an earlier source may have left in the state.
                    _liveData.value = _liveData.value.copy(
                        lat = location.latitude,
                        long = location.longitude,
                        sog = sogKnots,
                        cog = cogDegrees,
                        accuracy = accuracyMeters,
                        source = "Internal GPS",
                        lastGpsTime = System.currentTimeMillis()
                    )
                }
            }
        }

        try {
            // Callbacks arrive on the main looper. A thrown exception, such as a SecurityException
            // when location permission is missing, is only logged and internal GPS stays off.
            fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        } catch (e: Exception) {
             Log.e("LiveDataRepo", "Error starting Fused GPS", e)
        }
    }

    private fun stopInternalGps() {
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
        locationCallback = null
    }

    private fun startNmeaClient() {
        Log.d("LiveDataRepo", "Starting NMEA Client")
        // With no settings this returns before stopNmeaClient, so a job that is already running
        // keeps going.
        val settings = nmeaSettings ?: return
        stopNmeaClient()

        // Each pass of the loop runs one connection until it ends or throws, and then the loop
        // starts another.
        nmeaJob = scope.launch {
            while (isActive) {
                try {
                    // The toggle is read from the captured settings, so this branch keeps polling
                    // every 2 s until startNmeaClient runs again with new settings.
                    if (!settings.useExternalNmea) {
                        _liveData.value = _liveData.value.copy(nmeaStatus = "Disconnected (External NMEA toggled off)")
                        delay(2000)
                        continue
                    }

                    // Any protocol value other than exactly "TCP" falls through to UDP.
                    if (settings.protocol == "TCP") {
                        startTcpClient(settings)
                    } else {
                        startUdpClient(settings)
                    }
                } catch (e: Exception) {
                    // A cancelled job, whose socket stopNmeaClient closed under it, ends without a
                    // status. Any other connection failure is retried after 3 s. A TCP stream that
                    // ends normally reconnects at once.
                    if (!isActive) break
                    Log.e("LiveDataRepo", "NMEA Connection Error: ${e.message}")
                    // The status shows the exception class name when the exception carries no
                    // message.
                    _liveData.value = _liveData.value.copy(nmeaStatus = "Error: ${e.localizedMessage ?: e.javaClass.simpleName}")
                    delay(3000)
                }
            }
        }
    }

    private suspend fun startTcpClient(settings: NmeaSettings) {
        val address = settings.ipAddress
        val port = settings.port
        
        Log.d("LiveDataRepo", "Connecting TCP to $address:$port")
        _liveData.value = _liveData.value.copy(nmeaStatus = "Connecting TCP ($address:$port)...")

        // The constructor blocks while it connects. use closes the socket however the block exits,
        // including when stopNmeaClient closes it from outside to end a blocked read.
        java.net.Socket(address, port).use { socket ->
            nmeaSocket = socket
            val reader = BufferedReader(InputStreamReader(socket.inputStream))
            Log.d("LiveDataRepo", "Connected to NMEA Server (TCP)")
            _liveData.value = _liveData.value.copy(nmeaStatus = "Connected TCP")

            // isConnected stays true after the peer hangs up. The end of the stream shows up only
            // when readLine returns null.
            while (kotlin.coroutines.coroutineContext.isActive && socket.isConnected) {
                // A null line breaks out, the function returns normally, and startNmeaClient's
                // loop reconnects without any delay.
                val line = reader.readLine() ?: break
                logRawNmea(line)
                parseNmeaSentence(line)
            }
        }
    }

    private suspend fun startUdpClient(settings: NmeaSettings) {
        val port = settings.port
        Log.d("LiveDataRepo", "Starting UDP Client on port $port")
        _liveData.value = _liveData.value.copy(nmeaStatus = "Binding UDP ($port)...")

        // Binds to the given port and takes datagrams sent to it. Each datagram is split into
        // lines below.
        java.net.MulticastSocket(port).use { socket ->
            nmeaSocket = socket
            val buffer = ByteArray(2048)
            val packet = DatagramPacket(buffer, buffer.size)
            
            _liveData.value = _liveData.value.copy(nmeaStatus = "Listening UDP Multicast ($port)")

            while (kotlin.coroutines.coroutineContext.isActive) {
                socket.receive(packet)
                // Bytes are decoded with the platform default charset, and only the received
                // length is used, so leftover bytes from an earlier, longer packet are ignored.
                val rawData = String(packet.data, 0, packet.length)
                
                // A single UDP packet might contain multiple NMEA sentences separated by newline
                rawData.split("\r\n", "\n").forEach { line ->
                    if (line.isNotBlank()) {
                        logRawNmea(line)
                        parseNmeaSentence(line)
                    }
                }
            }
        }
    }

    private fun stopNmeaClient() {
        // Cancelling only sets the flag that the read loops check between reads.
        nmeaJob?.cancel()
        nmeaJob = null
        // Cancelling does not end a blocking read, so the socket is closed to release it.
        nmeaSocket?.close()
    }

    private fun logRawNmea(line: String) {
        val currentLogs = _liveData.value.nmeaRawLog
        // Keep last 50 entries for UI display
        val updatedLogs = (currentLogs + line).takeLast(50)
        _liveData.value = _liveData.value.copy(nmeaRawLog = updatedLogs)

        // Append to file if recording
        if (nmeaSettings?.recordNmeaLog == true) {
            appendToFile(line)
        }
    }

    /**
     * Opens the file in append mode and closes it again for every line. Any failure is logged and
     * the line is dropped, so file errors never stop the NMEA stream.
     */
    private fun appendToFile(line: String) {
        try {
            val externalDir = context.getExternalFilesDir(null)
            if (externalDir == null) {
                Log.e("LiveDataRepo", "External files dir is NULL - cannot log NMEA")
                return
            }
            
            val file = java.io.File(externalDir, getLogFileName())
            if (!file.exists()) {
                Log.d("LiveDataRepo", "Creating new log file: ${file.absolutePath}")
            }
            val fileWriter = java.io.FileWriter(file, true) // true for appending
            fileWriter.use {
                it.append(line)
                it.append("\n")
            }
        } catch (e: Exception) {
            Log.e("LiveDataRepo", "Failed to write NMEA log: ${e.message}", e)
        }
    }

    private fun parseNmeaSentence(line: String) {
        Log.d("LiveDataRepo", "NMEA RX: $line")
        try {
            // Anything before '$' is skipped, and lines without '$' are ignored.
            val startIndex = line.indexOf('$')
            if (startIndex == -1) return

            val checksumIndex = line.indexOf('*')
            // Everything from '*' onward is dropped without being checked.
            val sentenceBody = if (checksumIndex != -1) {
                line.substring(startIndex + 1, checksumIndex)
            } else {
                line.substring(startIndex + 1)
            }

            // Kotlin's split keeps empty fields, trailing ones included, so each field stays at
            // its index: "GPRMC,,V" gives three parts.
            val parts = sentenceBody.split(",")
            if (parts.isEmpty()) return

            // Only the last three letters of the type are matched, so any talker prefix works,
            // such as GP or II.
            val type = parts[0]
            if (type.length < 3) return
            
            if (type.endsWith("RMC")) {
                // RMC fields: 2 is status, where "A" means valid, 3 to 6 are lat, N/S, lon and
                // E/W, 7 is speed in knots and 8 is course. A size above 6 makes sure the position
                // fields exist.
                if (parts.size > 6 && parts[2] == "A") {
                    val rawLat = parts[3]
                    val dirLat = parts[4]
                    val rawLon = parts[5]
                    val dirLon = parts[6]
                    
                    val sogKnots = if (parts.size > 7) parts[7].toDoubleOrNull() else null
                    val cogDegrees = if (parts.size > 8) parts[8].toDoubleOrNull() else null
                    
                    val latitude = convertNmeaToDecimal(rawLat, dirLat)
                    val longitude = convertNmeaToDecimal(rawLon, dirLon)

                    // Empty speed or course fields become null here, which clears any earlier
                    // value.
                    if (latitude != null && longitude != null && currentModeNmea) {
                        _liveData.value = _liveData.value.copy(
                            lat = latitude,
                            long = longitude,
                            sog = sogKnots,
                            cog = cogDegrees,
                            source = "NMEA",
                            lastGpsTime = System.currentTimeMillis()
                        )
                    }
                }
            }
            else if (type.endsWith("GGA")) {
                // Field 6 is the fix quality, where "0" means no fix, and field 8 is HDOP. HDOP
                // goes into accuracy, so that field holds meters from internal GPS but a unitless
                // dilution here.
                if (parts.size > 8 && parts[6] != "0") {
                     val rawLat = parts[2]
                     val dirLat = parts[3]
                     val rawLon = parts[4]
                     val dirLon = parts[5]
                     val hdop = parts[8].toFloatOrNull()

                     val latitude = convertNmeaToDecimal(rawLat, dirLat)
                     val longitude = convertNmeaToDecimal(rawLon, dirLon)

                     if (latitude != null && longitude != null && currentModeNmea) {
                         _liveData.value = _liveData.value.copy(
                             lat = latitude,
                             long = longitude,
                             accuracy = hdop,
                             source = "NMEA",
                             lastGpsTime = System.currentTimeMillis()
                         )
                     }
                }
            }
            // MWV: $--MWV,x.x,a,x.x,a,A*hh
            else if (type.endsWith("MWV")) {
                if (parts.size > 5) {
                    val angle = parts[1].toDoubleOrNull()
                    val reference = parts[2] // R or T
                    val speed = parts[3].toDoubleOrNull()
                    val speedUnit = parts[4] // N=knots, M=m/s, K=km/h

                    // Convert speed to knots
                    val speedKnots = if (speed == null) null else {
                        when(speedUnit) {
                            "M" -> speed * 1.94384
                            "K" -> speed * 0.539957
                            else -> speed // Assume Knots
                        }
                    }

                    // Reference R sets apparent wind and T sets true wind. Any other letter leaves
                    // the state unchanged.
                    if (reference == "R") {
                        _liveData.value = _liveData.value.copy(awa = angle, aws = speedKnots)
                    } else if (reference == "T") {
                        _liveData.value = _liveData.value.copy(twa = angle, tws = speedKnots)
                    }
                }
            }
            // VWR: $--VWR,x.x,a,x.x,N,x.x,M,x.x,K*hh (Relative Wind)
            else if (type.endsWith("VWR")) {
                if (parts.size > 4) {
                    // VWR angle: 0-180 and R/L
                    var angle = parts[1].toDoubleOrNull()
                    val side = parts[2]
                    if (angle != null && side == "L") {
                        angle = 360.0 - angle // Convert to 0-360
                    }
                    // Field 3 is the speed in knots. The m/s and km/h fields that follow are not
                    // read.
                    val speedKnots = parts[3].toDoubleOrNull()
                    _liveData.value = _liveData.value.copy(awa = angle, aws = speedKnots)
                }
            }
            // VWT: $--VWT,x.x,a,x.x,N,x.x,M,x.x,K*hh (True Wind)
            else if (type.endsWith("VWT")) {
                if (parts.size > 4) {
                    var angle = parts[1].toDoubleOrNull()
                    val side = parts[2]
                    if (angle != null && side == "L") {
                        angle = 360.0 - angle 
                    }
                    val speedKnots = parts[3].toDoubleOrNull()
                    _liveData.value = _liveData.value.copy(twa = angle, tws = speedKnots)
                }
            }
            // HDT / HDG / HDM
            else if (type.endsWith("HDT") || type.endsWith("HDG") || type.endsWith("HDM")) {
                if (parts.size > 1) {
                    // Field 1 is used whether the sentence holds a true or a magnetic heading.
                    val heading = parts[1].toDoubleOrNull()
                    if (heading != null) {
                        _liveData.value = _liveData.value.copy(heading = heading)
                        // If we have Heading and TWD, we can estimate TWA
                        recalculateTwa()
                    }
                }
            }
            // MWD: $--MWD,x.x,T,x.x,M,x.x,N,x.x,M*hh
            else if (type.endsWith("MWD")) {
                if (parts.size > 5) {
                    // Both values must parse before the state changes. Afterwards twa is
                    // recomputed from twd and heading, overwriting any twa that MWV or VWT set.
                    val twd = parts[1].toDoubleOrNull() // True direction
                    val tws = parts[5].toDoubleOrNull() // Speed in Knots
                    if (twd != null && tws != null) {
                        _liveData.value = _liveData.value.copy(twd = twd, tws = tws)
                        recalculateTwa()
                    }
                }
            }
            // VHW: $--VHW,x.x,T,x.x,M,x.x,N,x.x,K*hh (Water Speed)
            else if (type.endsWith("VHW")) {
                if (parts.size > 5) {
                    val heading = parts[1].toDoubleOrNull() // True heading
                    // An empty speed field stores a null stw, but the heading must parse for
                    // anything to be written.
                    val stw = parts[5].toDoubleOrNull()      // Speed in Knots
                    if (heading != null) {
                        _liveData.value = _liveData.value.copy(heading = heading, stw = stw)
                        recalculateTwa()
                    }
                }
            }
        } catch (e: Exception) {
            // Errors such as a bad number in convertNmeaToDecimal abort only this sentence. The
            // next line is parsed as usual.
            Log.e("LiveDataRepo", "Parse Error: ${e.message} for line: $line")
        }
    }

    /**
     * Wraps twd minus heading into 0 to 360. With twd 10 and heading 350, Kotlin's % keeps the
     * sign, giving -340, and adding 360 gives 20.
     */
    private fun recalculateTwa() {
        val twd = _liveData.value.twd
        val heading = _liveData.value.heading
        
        if (twd != null && heading != null) {
            var twa = (twd - heading) % 360
            if (twa < 0) twa += 360.0
            _liveData.value = _liveData.value.copy(twa = twa)
        }
    }

    /**
     * Reads NMEA ddmm.mmmm or dddmm.mmmm: the two digits before the dot and everything after are
     * minutes. "4807.038" N gives 48 + 7.038/60 = 48.1173. S and W are negated. Empty or dot-less
     * input returns null, and fewer than three digits before the dot throws, which the caller
     * catches.
     */
    private fun convertNmeaToDecimal(raw: String, dir: String): Double? {
        if (raw.isEmpty()) return null
        val dotIndex = raw.indexOf('.')
        if (dotIndex == -1) return null
        val degLength = dotIndex - 2
        val degrees = raw.substring(0, degLength).toDouble()
        val minutes = raw.substring(degLength).toDouble()
        var decimal = degrees + (minutes / 60.0)
        if (dir == "S" || dir == "W") decimal = -decimal
        return decimal
    }
}
