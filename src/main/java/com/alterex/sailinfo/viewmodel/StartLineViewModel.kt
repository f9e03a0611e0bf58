/*
 * Drives a sailing start-line screen. It loads saved settings, starts or stops live position
 * updates, runs a countdown that turns into a count-up at zero, and recomputes geometry against
 * the active start line. Live data, settings and timer state are combined in init, so any change
 * to them runs recalculate, which publishes _computedState. When the countdown reaches zero, the
 * timer coroutine reads the latest computed and live values into a StartSnapshot. Verbose
 * calculation lines, the snapshot and user test reports are appended on the IO dispatcher to the
 * log file whose name the repository supplies.
 */
package com.alterex.sailinfo.viewmodel

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.data.SettingsRepository
import com.alterex.sailinfo.model.AppSettings
import com.alterex.sailinfo.model.LiveDataState
import com.alterex.sailinfo.model.StartLineTestReport
import com.alterex.sailinfo.model.StartSnapshot
import com.alterex.sailinfo.util.StartLineCalculations

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds a Context only to reach the app's external files directory for logging.
 */
class StartLineViewModel(
    private val settingsRepository: SettingsRepository,
    private val liveDataRepository: LiveDataRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Starts as a default AppSettings until the loadSettings coroutine replaces it, so the first
     * recalculation runs with the defaults.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Exposed directly from the repository rather than mirrored into a local flow.
     */
    val liveData: StateFlow<LiveDataState> = liveDataRepository.liveData

    private val _isLiveEnabled = MutableStateFlow(false)
    val isLiveEnabled: StateFlow<Boolean> = _isLiveEnabled.asStateFlow()

    private val _useNmeaGps = MutableStateFlow(false)
    val useNmeaGps: StateFlow<Boolean> = _useNmeaGps.asStateFlow()

    /**
     * remainingSeconds is a Double so 50 ms ticks can subtract fractional seconds, while
     * elapsedSeconds counts whole seconds after the start.
     */
    private val _timerState = MutableStateFlow(TimerState())
    val timerState: StateFlow<TimerState> = _timerState.asStateFlow()

    private val _computedState = MutableStateFlow(StartLineComputedState())
    val computedState: StateFlow<StartLineComputedState> = _computedState.asStateFlow()

    /**
     * Stays null until a countdown reaches zero, and resetTimer clears it again.
     */
    private val _startSnapshot = MutableStateFlow<StartSnapshot?>(null)
    val startSnapshot: StateFlow<StartSnapshot?> = _startSnapshot.asStateFlow()

    /**
     * Keeps at most one timer coroutine alive, because start, stop, reset and setTimerDuration
     * each cancel the previous job.
     */
    private var timerJob: Job? = null
    /**
     * Wall-clock time of the last verbose CALC line, used to write at most about one such line per
     * second.
     */
    private var lastLogTime = 0L

    init {
        loadSettings()
        
        // Observe live data, settings and timer to update computations
        viewModelScope.launch {
            // All three sources are StateFlows with initial values, so combine emits at once and
            // again on every change, including each 20 Hz timer tick.
            combine(liveData, _settings, _timerState) { live, settings, timer ->
                Triple(live, settings, timer)
            }.collect { (live, settings, timer) ->
                recalculate(live, settings, timer)
            }
        }
    }

    fun loadSettings() {
        viewModelScope.launch {
            // The repository read happens inside the coroutine, so callers get no result and the
            // flows update later.
            val loaded = settingsRepository.loadSettings()
            _settings.value = loaded
            // The NMEA settings go to the repository before location updates start, so the updates
            // use the loaded configuration.
            liveDataRepository.updateSettings(loaded.nmea)
            _useNmeaGps.value = loaded.nmea.useNmeaGps
            _isLiveEnabled.value = loaded.nmea.isLiveEnabled
            if (loaded.nmea.isLiveEnabled) {
                liveDataRepository.startLocationUpdates(loaded.nmea.useNmeaGps)
            }
            
            // Initialize timer with saved duration
            val totalSecs = loaded.startLine.sequenceMinutes * 60 + loaded.startLine.sequenceSeconds
            // Only the durations change and the running flags are kept. For example, 5 minutes 30
            // seconds gives 5 * 60 + 30 = 330.
            _timerState.update { it.copy(totalSeconds = totalSecs, remainingSeconds = totalSecs.toDouble()) }
        }
    }

    fun toggleLiveUpdates(enabled: Boolean) {
        // The flag changes synchronously so the UI reacts before the settings write finishes.
        _isLiveEnabled.value = enabled
        viewModelScope.launch {
            // Settings are reloaded from storage and only isLiveEnabled is changed, so other saved
            // fields are written back as they were. The in-memory _settings is not touched here.
            val currentSettings = settingsRepository.loadSettings()
            val updatedNmea = currentSettings.nmea.copy(isLiveEnabled = enabled)
            val updatedSettings = currentSettings.copy(nmea = updatedNmea)
            settingsRepository.saveSettings(updatedSettings)
            
            if (enabled) {
                // Settings are pushed before updates start, matching the order in loadSettings.
                liveDataRepository.updateSettings(updatedNmea)
                liveDataRepository.startLocationUpdates(updatedNmea.useNmeaGps)
            } else {
                liveDataRepository.stopLocationUpdates()
            }
        }
    }

    // Timer controls
    fun setTimerDuration(minutes: Int) {
        val totalSecs = minutes * 60
        // Replaces the whole state, which also clears isPostStart and elapsedSeconds but leaves
        // any start snapshot. For example, minutes = 5 gives 300.
        _timerState.update { TimerState(totalSeconds = totalSecs, remainingSeconds = totalSecs.toDouble(), isRunning = false, isFinished = false) }
        timerJob?.cancel()
    }

    fun startTimer() {
        // Prevents a second timer loop from running alongside the first.
        if (_timerState.value.isRunning) return
        _timerState.update { it.copy(isRunning = true, isFinished = false) }
        
        timerJob?.cancel()
        // The job first counts down. When a start is recorded it then counts up, all within the
        // same coroutine.
        timerJob = viewModelScope.launch {
            var lastUpdateTime = System.currentTimeMillis()
            // Skipped entirely when remainingSeconds is already 0, such as when a post-start timer
            // is restarted.
            while (_timerState.value.remainingSeconds > 0 && _timerState.value.isRunning) {
                delay(50) // 20Hz update
                val currentTime = System.currentTimeMillis()
                // The measured wall-clock gap is subtracted instead of a fixed 0.05 s, so late
                // scheduling does not make the countdown drift. For example, a 62 ms gap removes
                // 0.062 s.
                val deltaSeconds = (currentTime - lastUpdateTime) / 1000.0
                lastUpdateTime = currentTime

                // Clamping at 0.0 makes the exact comparison with 0.0 in the loop condition and
                // below reliable.
                _timerState.update { state ->
                    val newRemaining = (state.remainingSeconds - deltaSeconds).coerceAtLeast(0.0)
                    state.copy(
                        remainingSeconds = newRemaining,
                        isFinished = newRemaining == 0.0
                    )
                }
            }
            
            // This is reached only when the countdown ran to zero. stopTimer and setTimerDuration
            // cancel the job, so a stopped countdown never records a snapshot. A stopped count-up
            // that is started again keeps its snapshot and elapsed time.
            if (_timerState.value.remainingSeconds == 0.0 && !_timerState.value.isPostStart) {
                // CAPTURE SNAPSHOT AT T=0
                val calcState = _computedState.value
                // Combines derived values from the most recent recalculation with the raw live
                // values as they are at zero.
                val liveState = liveData.value
                val snapshot = StartSnapshot(
                    distanceToLineM = calcState.distanceToLineM,
                    timeToBurnSecs = calcState.timeToBurnSecs,
                    sogKts = liveState.sog,
                    cogDeg = liveState.cog,
                    stwKts = liveState.stw,
                    headingDeg = liveState.heading,
                    optimalHeadingDeg = calcState.optimalHeading,
                    twdDeg = liveState.twd,
                    twsKts = liveState.tws,
                    lineBias = calcState.lineBias,
                    lineBiasDeg = calcState.lineBiasDeg,
                    isOCS = calcState.isOCS,
                    tidalSet = calcState.tidalSet,
                    tidalDrift = calcState.tidalDrift,
                    gpsAccuracy = liveState.accuracy,
                    gpsSource = liveState.source
                )
                _startSnapshot.value = snapshot
                if (_settings.value.startLine.verboseLoggingEnabled) {
                    logToFile("SNAPSHOT AT T=0: $snapshot")
                }
                // Setting isPostStart stops a later restart from capturing a second snapshot, and
                // elapsedSeconds restarts the count-up from 0.
                _timerState.update { it.copy(isFinished = true, isPostStart = true, elapsedSeconds = 0) }
            }
            if (_timerState.value.isPostStart) {
                // Start counting up
                while (_timerState.value.isRunning) {
                    // Counts whole seconds with a fixed one-second delay and no wall-clock
                    // correction.
                    delay(1000)
                    _timerState.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
                }
            }
        }
    }

    fun stopTimer() {
        // remainingSeconds is kept, so startTimer resumes from where the countdown stopped.
        timerJob?.cancel()
        _timerState.update { it.copy(isRunning = false) }
    }

    fun resetTimer() {
        timerJob?.cancel()
        _startSnapshot.value = null
        // Restores the duration configured in settings, not the last value passed to
        // setTimerDuration. For example, a saved 5:00 gives 300 even after setTimerDuration(3).
        val configuredTotalSecs = _settings.value.startLine.let { it.sequenceMinutes * 60 + it.sequenceSeconds }
        _timerState.update { 
            it.copy(
                remainingSeconds = configuredTotalSecs.toDouble(), 
                elapsedSeconds = 0, 
                isRunning = false, 
                isFinished = false, 
                isPostStart = false,
                totalSeconds = configuredTotalSecs
            ) 
        }
    }

    /**
     * A negative argument subtracts time, and the result is clamped at 0. For example, 10 s
     * remaining with -60 gives 0, and a running countdown then finishes on its next tick and
     * records the snapshot. totalSeconds is left unchanged.
     */
    fun addSeconds(seconds: Int) {
        _timerState.update { 
            val newRem = (it.remainingSeconds + seconds).coerceAtLeast(0.0)
            it.copy(remainingSeconds = newRem)
        }
    }

    fun addMinutes(minutes: Int) {
        addSeconds(minutes * 60)
    }

    /**
     * Floors to the whole minute below. For example, 247.3 s becomes 240 s and 59.9 s becomes 0.
     */
    fun syncTimer() {
        _timerState.update { 
            val rounded = kotlin.math.floor(it.remainingSeconds / 60.0) * 60.0
            it.copy(remainingSeconds = rounded)
        }
    }

    /**
     * Full results need an active line, a boat position and four parseable mark coordinates.
     * Otherwise an empty state is published that carries only the active line.
     */
    private fun recalculate(live: LiveDataState, settings: AppSettings, timer: TimerState) {
        val startLineSettings = settings.startLine
        // Clamps the saved index into the list. Index 5 with 3 lines gives 2. With an empty list
        // the range is 0..0 and getOrNull returns null.
        val activeIdx = startLineSettings.activeLineIndex.coerceIn(0, startLineSettings.savedLines.lastIndex.coerceAtLeast(0))
        val activeLine = startLineSettings.savedLines.getOrNull(activeIdx)

        if (activeLine != null && live.lat != null && live.long != null) {
            val pinLat = StartLineCalculations.parseDDM(activeLine.pinMark.lat)
            val pinLong = StartLineCalculations.parseDDM(activeLine.pinMark.long)
            val cbLat = StartLineCalculations.parseDDM(activeLine.committeeMark.lat)
            val cbLong = StartLineCalculations.parseDDM(activeLine.committeeMark.long)

            if (pinLat != null && pinLong != null && cbLat != null && cbLong != null) {
                val boatLat = live.lat
                val boatLong = live.long
                // Heading is preferred, with COG as the fallback, and both may be null.
                val boatHeading = live.heading ?: live.cog
                
                // 1. Raw distance (GPS antenna to line)
                val rawDist = StartLineCalculations.distanceToLine(
                    boatLat, boatLong, 
                    boatHeading, 
                    pinLat, pinLong, cbLat, cbLong, live.twd,
                    0.0, 0.0, 0.0, 0.0 // 0 offsets
                )

                // 2. Effective distance (Bow relative to line)
                val bowRelativeDistance = StartLineCalculations.distanceToLine(
                    boatLat, boatLong,
                    boatHeading,
                    pinLat, pinLong, cbLat, cbLong, live.twd,
                    startLineSettings.gpsToBowM,
                    startLineSettings.gpsToSternM,
                    startLineSettings.gpsToPortM,
                    startLineSettings.gpsToStarboardM
                )
                // Only positive offsets count as applied, so all-zero or negative values leave the
                // flag false.
                val offsetApplied = startLineSettings.gpsToBowM > 0.0 || startLineSettings.gpsToSternM > 0.0 ||
                                   startLineSettings.gpsToPortM > 0.0 || startLineSettings.gpsToStarboardM > 0.0

                val distToPin = StartLineCalculations.haversineDistance(boatLat, boatLong, pinLat, pinLong)
                val distToCB = StartLineCalculations.haversineDistance(boatLat, boatLong, cbLat, cbLong)
                val bearingToPin = StartLineCalculations.bearing(boatLat, boatLong, pinLat, pinLong)
                val bearingToCB = StartLineCalculations.bearing(boatLat, boatLong, cbLat, cbLong)
                val lineLen = StartLineCalculations.lineLength(pinLat, pinLong, cbLat, cbLong)

                val lineBrg = StartLineCalculations.bearing(pinLat, pinLong, cbLat, cbLong)
                val tRatio = StartLineCalculations.closestPointOnLine(boatLat, boatLong, pinLat, pinLong, cbLat, cbLong)
                // tRatio is the fraction from pin toward committee, so this measures along the
                // line from its midpoint. For example, t = 0.25 on a 200 m line gives -50 m, on
                // the pin side.
                val parallelOffsetM = (tRatio - 0.5) * lineLen
                
                // Optimal heading to reach closest point on line
                val cLat = pinLat + (cbLat - pinLat) * tRatio
                // The closest point is interpolated linearly in degrees between the two marks.
                val cLong = pinLong + (cbLong - pinLong) * tRatio
                val optHeading = StartLineCalculations.bearing(boatLat, boatLong, cLat, cLong)
                
                val dToClosest = StartLineCalculations.haversineDistance(boatLat, boatLong, cLat, cLong)

                // Speed used for time-to-line
                val targetKn = startLineSettings.targetSpeed.toDoubleOrNull() ?: 5.0
                // A null SOG counts as 0, so the target speed is used.
                val currentSog = live.sog ?: 0.0
                
                // Use target if below 0.1 kn (effectively stopped), otherwise use actual SOG
                val speedForTime = if (currentSog < 0.1) targetKn else currentSog
                // Uses the bow-corrected distance, so the configured offsets affect time to line
                // and OCS.
                val tTime = StartLineCalculations.timeToLine(bowRelativeDistance, speedForTime)
                // For example, 90 s remaining and 60 s to the line leaves 30 s to burn. The value
                // is null after the start or when no time to line is returned.
                val timeToBurn = if (tTime != null && !timer.isPostStart) timer.remainingSeconds - tTime else null
                // OCS is judged only before the start, and afterwards it is always false.
                val ocs = if (!timer.isPostStart) StartLineCalculations.isOCS(bowRelativeDistance) else false
                
                // Without a wind direction, the bias falls back to "--" with 0.0 degrees.
                val bias = if (live.twd != null) {
                    StartLineCalculations.lineBias(pinLat, pinLong, cbLat, cbLong, live.twd)
                } else {
                    "--" to 0.0
                }
                
                val laylines = if (live.twd != null && live.twa != null) {
                    // Folds port-side angles onto 0..180. For example, a TWA of 320 becomes 40.
                    val twaUpwind = if (live.twa > 180.0) 360.0 - live.twa else live.twa
                    StartLineCalculations.laylines(live.twd, twaUpwind)
                } else null

                // Tidal set and drift need all four of COG, SOG, heading and STW.
                val tidal = if (live.cog != null && live.sog != null && live.heading != null && live.stw != null) {
                    StartLineCalculations.tidalSetDrift(live.cog, live.sog, live.heading, live.stw)
                } else null

                val newState = StartLineComputedState(
                    distanceToLineM = bowRelativeDistance,
                    rawDistanceToLineM = rawDist,
                    distanceToInnerM = distToPin,
                    distanceToOuterM = distToCB,
                    bearingToInner = bearingToPin,
                    bearingToOuter = bearingToCB,
                    optimalHeading = optHeading,
                    distToClosestPointM = dToClosest,
                    timeToLineSecs = tTime,
                    timeToBurnSecs = timeToBurn,
                    lineBias = bias.first,
                    lineBiasDeg = bias.second,
                    isOCS = ocs,
                    lineLengthM = lineLen,
                    portLaylineBearing = laylines?.first,
                    stbdLaylineBearing = laylines?.second,
                    tidalSet = tidal?.first,
                    tidalDrift = tidal?.second,
                    parallelOffsetM = parallelOffsetM,
                    lineBearing = lineBrg,
                    bowOffsetApplied = offsetApplied,
                    gpsToBowM = startLineSettings.gpsToBowM,
                    gpsToSternM = startLineSettings.gpsToSternM,
                    gpsToPortM = startLineSettings.gpsToPortM,
                    gpsToStarboardM = startLineSettings.gpsToStarboardM,
                    targetSpeedKts = targetKn,
                    activeStartLine = activeLine
                )
                
                _computedState.value = newState

                if (startLineSettings.verboseLoggingEnabled) {
                    val now = System.currentTimeMillis()
                    // Calls closer than one second after the last written line are skipped.
                    if (now - lastLogTime > 1000) {
                        lastLogTime = now
                        val boatPos = "BOAT: ${live.lat},${live.long}"
                        val marks = "PIN: $pinLat,$pinLong, CB: $cbLat,$cbLong"
                        logToFile("CALC: T=${timer.remainingSeconds}, DIST=$bowRelativeDistance, SOG=${live.sog}, COG=${live.cog}, HDG=${live.heading}, ACC=${live.accuracy} (${live.source}), $boatPos, $marks")
                    }
                }
            } else {
                // Reached when any mark coordinate fails to parse.
                _computedState.value = StartLineComputedState(activeStartLine = activeLine)
            }
        } else {
            // Reached when there is no active line or no boat position.
            _computedState.value = StartLineComputedState(activeStartLine = activeLine)
        }
    }

    fun submitTestReport(commentary: String, wasCorrect: Boolean) {
        viewModelScope.launch {
            val report = StartLineTestReport(
                timestamp = System.currentTimeMillis(),
                commentary = commentary,
                wasCorrect = wasCorrect,
                snapshot = _startSnapshot.value
            )
            // Reports are written whether or not verbose logging is enabled.
            logToFile("USER REPORT: $report")
        }
    }

    private fun logToFile(message: String) {
        // Fire-and-forget, so callers neither wait for the write nor see its failure.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Without an external files directory the message is dropped silently.
                val storageDir = context.getExternalFilesDir(null) ?: return@launch
                
                // Use the repository's log file name
                val fileName = liveDataRepository.getLogFileName()
                
                // Entries go into the file whose name the repository supplies, not a file of this
                // view model's own.
                val logFile = File(storageDir, fileName)
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between concurrent IO coroutines.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                val timestamp = sdf.format(Date())
                
                // The true flag opens the file in append mode, so earlier entries are kept.
                FileOutputStream(logFile, true).use {
                    it.write("[$timestamp] $message\n".toByteArray())
                }
            } catch (e: Exception) {
                // Any failure is logged to logcat and never reaches the caller.
                Log.e("StartLineVM", "Failed to log to file", e)
            }
        }
    }
}
