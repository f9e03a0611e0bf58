/*
 * Renders SettingsViewModel.uiState and sends every change back to the view model, which emits a
 * new state that recomposes the screen. Labels, mark coordinates, toggles, target speed and
 * protocol are written on each change. Sequence times, GPS offsets, IP and port are held as local
 * text drafts and are written only by their Save buttons. Each draft is remembered with its stored
 * value as the key, so saving replaces the draft with the stored value. The active start line
 * index chooses whose marks are edited.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.alterex.sailinfo.model.NmeaSettings
import com.alterex.sailinfo.viewmodel.SettingsViewModel

/**
 * The field shows only the value passed in, so typed text appears only once the caller's state
 * holds it.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())

/**
 * The whole row is toggleable with the Switch role. The Switch's own onCheckedChange is null, so
 * one tap toggles once, through the row.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }

@Composable
private fun Section(title: String) = Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))

/** Settings: start lines and their marks, sequence, target speed, logging, GPS offsets and NMEA. */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    // Delegated, so each new state from the view model recomposes the whole column.
    val state by viewModel.uiState.collectAsState()
    val startLine = state.startLine
    val nmea = state.nmea

    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Section("Start lines")
        startLine.savedLines.forEachIndexed { index, line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radio button is selected only for the line whose index equals
                // activeLineIndex; label edits are sent on every keystroke.
                RadioButton(selected = index == startLine.activeLineIndex, onClick = { viewModel.setActiveStartLine(index) })
                OutlinedTextField(
                    value = line.label, onValueChange = { viewModel.updateStartLineLabel(index, it) },
                    label = { Text("Line ${index + 1}") }, modifier = Modifier.weight(1f)
                )
                OutlinedButton(onClick = { viewModel.deleteStartLine(index) }) { Text("Delete") }
            }
        }
        Button(onClick = viewModel::addStartLine) { Text("Add start line") }

        // getOrNull skips the mark editors when the active index is out of range, for example with
        // no saved lines, instead of throwing.
        startLine.savedLines.getOrNull(startLine.activeLineIndex)?.let { line ->
            val index = startLine.activeLineIndex
            // The Boolean marks the pin as true and is passed as updateMark's isInner. Each field
            // resends the mark's other two current values unchanged.
            listOf(true to line.pinMark, false to line.committeeMark).forEach { (isInner, mark) ->
                val name = if (isInner) "Pin" else "Committee boat"
                Section(name)
                Field("$name label", mark.label) { viewModel.updateMark(index, isInner, it, mark.lat, mark.long) }
                Field("$name latitude", mark.lat) { viewModel.updateMark(index, isInner, mark.label, it, mark.long) }
                Field("$name longitude", mark.long) { viewModel.updateMark(index, isInner, mark.label, mark.lat, it) }
                OutlinedButton(onClick = { viewModel.captureGpsToMark(index, isInner) }) { Text("Capture GPS to $name") }
            }
        }

        Section("Recent GPS captures")
        // Captures are addressed by list position, so each edit names its index and resends the
        // two fields it does not change.
        startLine.recentGpsPositions.forEachIndexed { i, capture ->
            Field("Capture ${i + 1} label", capture.label) { viewModel.updateGpsCapture(i, it, capture.lat, capture.long) }
            Field("Capture ${i + 1} latitude", capture.lat) { viewModel.updateGpsCapture(i, capture.label, it, capture.long) }
            Field("Capture ${i + 1} longitude", capture.long) { viewModel.updateGpsCapture(i, capture.label, capture.lat, it) }
        }

        Section("Start sequence")
        // Keyed on the stored value, so typed text survives recomposition but is replaced once a
        // different value is saved.
        var minutes by remember(startLine.sequenceMinutes) { mutableStateOf(startLine.sequenceMinutes.toString()) }
        var seconds by remember(startLine.sequenceSeconds) { mutableStateOf(startLine.sequenceSeconds.toString()) }
        Field("Minutes", minutes) { minutes = it }
        Field("Seconds", seconds) { seconds = it }
        // The toggle resends the stored minutes and seconds, not the unsaved drafts, so toggling
        // never saves typed numbers.
        Toggle("Custom sequence", startLine.isCustomSequence) {
            viewModel.updateStartLineSequence(startLine.sequenceMinutes, startLine.sequenceSeconds, it)
        }
        // Unparseable text keeps the stored value. For example, minutes "7" and seconds "x" with 0
        // stored save 7 and 0.
        Button(onClick = {
            viewModel.updateStartLineSequence(
                minutes.toIntOrNull() ?: startLine.sequenceMinutes, seconds.toIntOrNull() ?: startLine.sequenceSeconds,
                startLine.isCustomSequence
            )
        }) { Text("Save sequence") }
        // Target speed is sent as raw text on every keystroke; any parsing happens in the view
        // model.
        Field("Target speed (kn)", startLine.targetSpeed) { viewModel.updateTargetSpeed(it) }
        Toggle("Verbose logging", startLine.verboseLoggingEnabled) { viewModel.updateVerboseLogging(it) }

        Section("GPS antenna offsets (m)")
        var bow by remember(startLine.gpsToBowM) { mutableStateOf(startLine.gpsToBowM.toString()) }
        var stern by remember(startLine.gpsToSternM) { mutableStateOf(startLine.gpsToSternM.toString()) }
        var port by remember(startLine.gpsToPortM) { mutableStateOf(startLine.gpsToPortM.toString()) }
        var stbd by remember(startLine.gpsToStarboardM) { mutableStateOf(startLine.gpsToStarboardM.toString()) }
        Field("GPS to bow", bow) { bow = it }
        Field("GPS to stern", stern) { stern = it }
        Field("GPS to port", port) { port = it }
        Field("GPS to starboard", stbd) { stbd = it }
        // Offsets are sent as raw strings; the drafts above only track the stored values they are
        // keyed on.
        Button(onClick = { viewModel.updateGpsOffsets(bow, stern, port, stbd) }) { Text("Save offsets") }

        Section("NMEA")
        // Each NMEA control sends a copy of the current settings with one field changed, so the
        // other fields keep their stored values.
        val update = { changed: NmeaSettings -> viewModel.updateNmeaSettings(changed) }
        Toggle("External NMEA", nmea.useExternalNmea) { update(nmea.copy(useExternalNmea = it)) }
        var ip by remember(nmea.ipAddress) { mutableStateOf(nmea.ipAddress) }
        var portText by remember(nmea.port) { mutableStateOf(nmea.port.toString()) }
        Field("IP address", ip) { ip = it }
        Field("Port", portText) { portText = it }
        Row {
            // The whole row is selectable with the RadioButton role, and the button's onClick is
            // null, so a click is handled once.
            listOf("TCP", "UDP").forEach { protocol ->
                Row(
                    Modifier.selectable(nmea.protocol == protocol, role = Role.RadioButton) { update(nmea.copy(protocol = protocol)) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = nmea.protocol == protocol, onClick = null)
                    Text(protocol)
                }
            }
        }
        // The IP is trimmed, and a port that does not parse keeps the stored port. For example,
        // "abc" keeps the stored port and "10110" saves 10110.
        Button(onClick = { update(nmea.copy(ipAddress = ip.trim(), port = portText.toIntOrNull() ?: nmea.port)) }) {
            Text("Save connection")
        }
        // These toggles save at once, each through a copy of the current NMEA settings.
        Toggle("Use NMEA GPS", nmea.useNmeaGps) { update(nmea.copy(useNmeaGps = it)) }
        Toggle("Internal GPS fallback", nmea.useInternalGpsAsFallback) { update(nmea.copy(useInternalGpsAsFallback = it)) }
        Toggle("Record NMEA log", nmea.recordNmeaLog) { update(nmea.copy(recordNmeaLog = it)) }
        Toggle("Live data enabled", nmea.isLiveEnabled) { update(nmea.copy(isLiveEnabled = it)) }
    }
}
