/*
 * Renders the start-line screen in Jetpack Compose from five view-model flows, each collected as
 * state so every new value redraws the screen. The timer buttons and the live-data switch call
 * view-model methods directly, and the screen keeps none of that state itself. The computed
 * figures and the wind view appear only when live data has both a latitude and a longitude;
 * otherwise a GPS hint takes their place. num and timerText turn nullable readings and the timer
 * state into fixed-format text. A local flag opens a report dialog, and Submit passes its
 * commentary and checkbox to submitTestReport.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alterex.sailinfo.viewmodel.StartLineViewModel
import com.alterex.sailinfo.viewmodel.TimerState
import java.util.Locale
import kotlin.math.ceil

/** A reading with its unit, "--" when there is none. */
internal fun num(value: Double?, unit: String, digits: Int = 1) =
    value?.let { String.format(Locale.US, "%.${digits}f%s", it, unit) } ?: "--"

/** mm:ss left before the gun, or +mm:ss counted up after it. */
internal fun timerText(timer: TimerState): String {
    // Before the gun the remaining seconds are rounded up, so 4.2 s left shows as 00:05 and the
    // display reads 00:00 only when nothing remains; after the gun the whole elapsed seconds are
    // used unchanged.
    val secs = if (timer.isPostStart) timer.elapsedSeconds else ceil(timer.remainingSeconds).toInt()
    // Locale.US keeps the digits ASCII on any device. For example, 125 seconds gives 02:05 before
    // the start or +02:05 after it, and minutes are not capped, so 3725 seconds gives 62:05.
    return String.format(Locale.US, "%s%02d:%02d", if (timer.isPostStart) "+" else "", secs / 60, secs % 60)
}

/** The start-line screen: countdown, live figures against the active line, and the test report. */
@Composable
fun StartLineScreen(viewModel: StartLineViewModel) {
    // Each collectAsState subscription lasts while the screen is in composition and yields the
    // latest value.
    val timer by viewModel.timerState.collectAsState()
    val computed by viewModel.computedState.collectAsState()
    val live by viewModel.liveData.collectAsState()
    val liveEnabled by viewModel.isLiveEnabled.collectAsState()
    val snapshot by viewModel.startSnapshot.collectAsState()
    // The dialog flag survives recomposition through remember, but it is not saved across activity
    // recreation.
    var showReport by remember { mutableStateOf(false) }

    // Setting contentColor to white makes every plain Text white on the dark navy background.
    Surface(Modifier.fillMaxSize(), color = Color(0xFF0D1B2A), contentColor = Color.White) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
            Text(timerText(timer), fontSize = 56.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Method references pass clicks straight to the view model.
                Button(onClick = viewModel::startTimer) { Text("Start") }
                Button(onClick = viewModel::stopTimer) { Text("Stop") }
                Button(onClick = viewModel::resetTimer) { Text("Reset") }
                Button(onClick = viewModel::syncTimer) { Text("Sync") }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Outlined buttons supply their own content colour, so each label is set to white
                // explicitly. The minus buttons reuse addMinutes and addSeconds with a negative
                // amount.
                OutlinedButton(onClick = { viewModel.addMinutes(1) }) { Text("+1m", color = Color.White) }
                OutlinedButton(onClick = { viewModel.addMinutes(-1) }) { Text("-1m", color = Color.White) }
                OutlinedButton(onClick = { viewModel.addSeconds(10) }) { Text("+10s", color = Color.White) }
                OutlinedButton(onClick = { viewModel.addSeconds(-10) }) { Text("-10s", color = Color.White) }
            }
            // The whole row handles the toggle and the Switch has a null onCheckedChange, so a tap
            // anywhere on the row calls toggleLiveUpdates once and accessibility services see a
            // single switch.
            Row(Modifier.toggleable(value = liveEnabled, role = Role.Switch, onValueChange = viewModel::toggleLiveUpdates), verticalAlignment = Alignment.CenterVertically) {
                Text("Live data  ")
                Switch(checked = liveEnabled, onCheckedChange = null)
            }
            // Shows "--" while no start line is active.
            Text("Line: ${computed.activeStartLine?.label ?: "--"}")

            // If either coordinate is missing, only the hint is shown, with no figures and no wind
            // view.
            if (live.lat == null || live.long == null) {
                // The hint is a ColumnScope extension lambda, so it is invoked with this Column as
                // its receiver.
                StartLineScreenTexts.enableGpsHint(this)
            } else {
                // Each pair is a label and its display text, and num renders every null reading as
                // "--". Bearings use a degree sign and no space; distances and speeds use a space
                // before the unit.
                val rows = listOf(
                    "Distance to line" to num(computed.distanceToLineM, " m"),
                    "Distance (GPS antenna)" to num(computed.rawDistanceToLineM, " m"),
                    "Time to line" to num(computed.timeToLineSecs, " s"),
                    "Time to burn" to num(computed.timeToBurnSecs, " s"),
                    "Line bias" to "${computed.lineBias} ${num(computed.lineBiasDeg, "°")}",
                    "OCS" to if (computed.isOCS) "YES" else "no",
                    "Line length / bearing" to "${num(computed.lineLengthM, " m")} / ${num(computed.lineBearing, "°")}",
                    "Laylines port / stbd" to "${num(computed.portLaylineBearing, "°")} / ${num(computed.stbdLaylineBearing, "°")}",
                    "Tidal set / drift" to "${num(computed.tidalSet, "°")} / ${num(computed.tidalDrift, " kn")}",
                    "Pin" to "${num(computed.distanceToInnerM, " m")} @ ${num(computed.bearingToInner, "°")}",
                    "Committee boat" to "${num(computed.distanceToOuterM, " m")} @ ${num(computed.bearingToOuter, "°")}",
                    "Optimal heading" to "${num(computed.optimalHeading, "°")} (${num(computed.distToClosestPointM, " m")})",
                    "Offset along line" to num(computed.parallelOffsetM, " m"),
                    "Target speed" to num(computed.targetSpeedKts, " kn"),
                    "GPS offsets" to if (computed.bowOffsetApplied) "applied" else "none",
                )
                // One Text line is drawn for each pair, in list order.
                rows.forEach { (label, value) -> Text("$label: $value") }
                // A missing true wind angle falls back to 0.0, and a missing heading falls back to
                // course over ground.
                WindVisualizer(live.twa ?: 0.0, live.heading ?: live.cog, computed.optimalHeading)
            }

            // Appears only when startSnapshot is non-null.
            snapshot?.let {
                Text("Start snapshot: ${num(it.distanceToLineM, " m")} from the line, SOG ${num(it.sogKts, " kn")}, OCS ${it.isOCS}")
            }
            // The amber container with the black bold label sets this button apart from the timer
            // controls.
            Button(
                onClick = { showReport = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107)),
                modifier = Modifier.padding(top = 12.dp),
                content = StartLineScreenTexts.submitTestReportLabel
            )
        }
    }

    // AlertDialog opens in its own window, so placing it after the Surface has no effect on
    // layout.
    if (showReport) {
        // These values are remembered inside the if, so they are dropped when the dialog closes.
        // Each time it opens, the commentary is empty and the box is ticked.
        var commentary by remember { mutableStateOf("") }
        var wasCorrect by remember { mutableStateOf(true) }
        // Tapping outside the dialog or pressing Cancel only closes it. Only Submit sends the
        // report, and then it closes the dialog too.
        AlertDialog(
            onDismissRequest = { showReport = false },
            title = StartLineScreenTexts.testReportTitle,
            text = {
                Column {
                    OutlinedTextField(value = commentary, onValueChange = { commentary = it }, label = StartLineScreenTexts.commentaryLabel)
                    // As with the live-data row, the row handles the tap and the Checkbox only
                    // displays the value. The trailing lambda is onValueChange.
                    Row(Modifier.toggleable(value = wasCorrect, role = Role.Checkbox) { wasCorrect = it }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = wasCorrect, onCheckedChange = null)
                        Text("The figures were correct")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.submitTestReport(commentary, wasCorrect)
                    showReport = false
                }, content = StartLineScreenTexts.submitLabel)
            },
            dismissButton = { TextButton(onClick = { showReport = false }, content = StartLineScreenTexts.cancelLabel) },
        )
    }
}
