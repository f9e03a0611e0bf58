/*
 * Holds the app settings as a state flow, loads them once when created and writes the whole
 * settings object back through the settings repository after each change. Each public edit method
 * applies an immutable copy inside the flow's update block and then calls saveSettings, which
 * persists whatever state is current when its coroutine runs. Start-line edits address saved lines
 * and recent GPS captures by list index, and out-of-range indices are ignored except in
 * deleteStartLine. GPS capture and NMEA changes also push settings into the live data repository
 * so location data keeps flowing, and the capture reads its position from that repository's live
 * data.
 */
package com.alterex.sailinfo.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alterex.sailinfo.data.LiveDataRepository
import com.alterex.sailinfo.data.SettingsRepository
import com.alterex.sailinfo.formatCoordinateDDM
import com.alterex.sailinfo.model.AppSettings
import com.alterex.sailinfo.model.GpsCapture
import com.alterex.sailinfo.model.NmeaSettings
import com.alterex.sailinfo.model.StartLine
import com.alterex.sailinfo.model.StartLineMark
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: SettingsRepository,
    private val liveDataRepository: LiveDataRepository
) : ViewModel() {

    /**
     * Starts from default settings, so observers see defaults until the load in init completes.
     */
    private val _uiState = MutableStateFlow(AppSettings())
    val uiState = _uiState.asStateFlow()

    val liveData = liveDataRepository.liveData

    /**
     * Loading replaces the whole state, so an edit made before the load finishes is overwritten by
     * the stored settings.
     */
    init {
        loadSettings()
    }

    private fun loadSettings() {
        viewModelScope.launch {
            val loadedSettings = repository.loadSettings()
            _uiState.value = loadedSettings
        }
    }

    /**
     * Persists the full settings object as it stands when the coroutine reads it, not just the
     * field that changed.
     */
    private fun saveSettings() {
        viewModelScope.launch {
            repository.saveSettings(_uiState.value)
        }
    }

    fun addStartLine() {
        _uiState.update { current ->
            val newList = listOf(StartLine()) + current.startLine.savedLines
            current.copy(startLine = current.startLine.copy(
                savedLines = newList,
                activeLineIndex = 0
            ))
        }
        saveSettings()
    }

    fun setActiveStartLine(index: Int) {
        _uiState.update { current ->
            current.copy(startLine = current.startLine.copy(activeLineIndex = index))
        }
        saveSettings()
    }

    fun deleteStartLine(index: Int) {
        _uiState.update { current ->
            val newList = current.startLine.savedLines.toMutableList().apply {
                // index must be a valid position here, because unlike the other edit methods there
                // is no range check before removing.
                removeAt(index)
            }
            // The start line list is never left empty: deleting the only line replaces it with one
            // default line.
            val finalAvailableLines = if (newList.isEmpty()) listOf(StartLine()) else newList
            // Keeps the active index on the same line and in range, e.g. three lines with index 2
            // active, delete one → two lines, active becomes 1.
            val activeIndex = current.startLine.activeLineIndex
            // Deleting the active line itself keeps the same index, so the next line becomes
            // active, or the new last line when the deleted one was last.
            val newActiveIndex = (if (index < activeIndex) activeIndex - 1 else activeIndex).coerceAtMost(finalAvailableLines.lastIndex)
            current.copy(startLine = current.startLine.copy(
                savedLines = finalAvailableLines,
                activeLineIndex = newActiveIndex
            ))
        }
        saveSettings()
    }

    fun updateStartLineLabel(index: Int, label: String) {
        _uiState.update { current ->
            val updatedList = current.startLine.savedLines.toMutableList()
            // An out-of-range index leaves the list unchanged, yet the state is still saved.
            if (index in updatedList.indices) {
                updatedList[index] = updatedList[index].copy(label = label)
            }
            current.copy(startLine = current.startLine.copy(
                savedLines = updatedList
            ))
        }
        saveSettings()
    }

    fun updateMark(startLineIndex: Int, isInner: Boolean, label: String, lat: String, long: String) {
        _uiState.update { current ->
            val updatedList = current.startLine.savedLines.toMutableList()
            if (startLineIndex in updatedList.indices) {
                val line = updatedList[startLineIndex]
                val mark = StartLineMark(label, lat, long)
                // isInner selects the pin mark; otherwise the committee mark is replaced,
                // including its label.
                updatedList[startLineIndex] = if (isInner) line.copy(pinMark = mark) else line.copy(committeeMark = mark)
            }
            current.copy(startLine = current.startLine.copy(
                savedLines = updatedList
            ))
        }
        saveSettings()
    }

    fun captureGpsToMark(startLineIndex: Int, isInner: Boolean) {
        viewModelScope.launch {
            val initialSettings = _uiState.value
            // If live data is off, it is switched on, saved and pushed to the live data
            // repository, then the capture waits one second so a position can arrive before it is
            // read.
            if (!initialSettings.nmea.isLiveEnabled) {
                val updatedNmea = initialSettings.nmea.copy(isLiveEnabled = true)
                repository.saveSettings(initialSettings.copy(nmea = updatedNmea))
                _uiState.value = initialSettings.copy(nmea = updatedNmea)
                liveDataRepository.updateSettings(updatedNmea)
                liveDataRepository.startLocationUpdates(updatedNmea.useNmeaGps)

                delay(1000)
            }

            // When no position is available yet, nothing is captured and no mark or state changes.
            val currentLat = liveDataRepository.liveData.value.lat
            val currentLong = liveDataRepository.liveData.value.long

            if (currentLat != null && currentLong != null) {
                val latDdm = formatCoordinateDDM(currentLat, true)
                val longDdm = formatCoordinateDDM(currentLong, false)

                val newCapture = GpsCapture(
                    lat = latDdm,
                    long = longDdm,
                    timestamp = System.currentTimeMillis()
                )

                // The newest capture goes first and only three are kept, e.g. captures A, B, C
                // followed by D give D, A, B.
                val newRecentList = (listOf(newCapture) + _uiState.value.startLine.recentGpsPositions).take(3)

                // This update is not saved on its own; the updateMark call below saves the whole
                // state including the new list.
                _uiState.update { current ->
                    current.copy(startLine = current.startLine.copy(recentGpsPositions = newRecentList))
                }

                val currentStartLine = _uiState.value.startLine.savedLines.getOrNull(startLineIndex)
                // The mark's current label is kept and only its coordinates change; a missing line
                // yields a default mark, and updateMark then leaves the lines untouched for that
                // index.
                val existingMark = (if (isInner) currentStartLine?.pinMark else currentStartLine?.committeeMark)
                    ?: StartLineMark()

                updateMark(startLineIndex, isInner, existingMark.label, latDdm, longDdm)
            }
        }
    }

    fun updateGpsCapture(index: Int, label: String, lat: String, long: String) {
        _uiState.update { current ->
            val updatedList = current.startLine.recentGpsPositions.toMutableList()
            if (index in updatedList.indices) {
                // Edits a recent capture in place while keeping its timestamp.
                updatedList[index] = updatedList[index].copy(lat = lat, long = long, label = label)
            }
            current.copy(startLine = current.startLine.copy(recentGpsPositions = updatedList))
        }
        saveSettings()
    }

    fun updateStartLineSequence(minutes: Int, seconds: Int, isCustom: Boolean) {
        _uiState.update { current ->
            current.copy(startLine = current.startLine.copy(
                sequenceMinutes = minutes,
                sequenceSeconds = seconds,
                isCustomSequence = isCustom,
            ))
        }
        saveSettings()
    }

    fun updateTargetSpeed(speed: String) {
        _uiState.update { current ->
            current.copy(startLine = current.startLine.copy(targetSpeed = speed))
        }
        saveSettings()
    }

    fun updateVerboseLogging(enabled: Boolean) {
        _uiState.update { current ->
            current.copy(startLine = current.startLine.copy(verboseLoggingEnabled = enabled))
        }
        saveSettings()
    }

    fun updateGpsOffsets(bow: String, stern: String, port: String, stbd: String) {
        // Text that does not parse as a number becomes 0.0, e.g. "1.5" stores 1.5 while "abc"
        // stores 0.0.
        val bowMeters = bow.toDoubleOrNull() ?: 0.0
        val sternMeters = stern.toDoubleOrNull() ?: 0.0
        val portMeters = port.toDoubleOrNull() ?: 0.0
        val stbdMeters = stbd.toDoubleOrNull() ?: 0.0
        _uiState.update { current ->
            current.copy(startLine = current.startLine.copy(
                gpsToBowM = bowMeters,
                gpsToSternM = sternMeters,
                gpsToPortM = portMeters,
                gpsToStarboardM = stbdMeters
            ))
        }
        saveSettings()
    }

    fun updateNmeaSettings(settings: NmeaSettings) {
        // Update the internal UI state first
        _uiState.update { current -> current.copy(nmea = settings) }

        // Sync the repository state immediately
        liveDataRepository.updateSettings(settings)

        // Explicitly sync the repository's live data subscription state
        liveDataRepository.startLocationUpdates(settings.useNmeaGps)

        // Saving comes last, after the live data repository already uses the new settings.
        saveSettings()
    }
}
