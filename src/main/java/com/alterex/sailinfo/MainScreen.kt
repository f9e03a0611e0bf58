/*
 * Extension composable on MainActivity, so it reads the activity's live data repository,
 * syncStatus and lifecycleScope directly. Live data is collected as state, and each emission
 * rebuilds the rows. A lifecycle observer reloads NMEA settings on each resume and starts location
 * updates when live data is enabled. The sync button runs in the activity's scope, not the
 * composition's.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alterex.sailinfo.data.SettingsRepository
import java.util.Locale
import kotlinx.coroutines.launch

/** The main screen: the live data and its GPS age, and the log sync action. */
@Composable
internal fun MainActivity.MainScreen() {
    val liveData = liveDataRepository.liveData.collectAsState()
    // Remembered so the age text survives recomposition; it starts as "--" until updateGpsAge
    // writes to it.
    val gpsAge = remember { mutableStateOf("--") }
    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { updateGpsAge(liveData, gpsAge) }

    // Live data resumes with the screen when the saved settings have it switched on.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // When an observer is added to an already resumed lifecycle it also receives ON_RESUME, so
        // this also runs when the screen is first shown.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                lifecycleScope.launch {
                    // Settings are read from storage on every resume rather than cached, so the
                    // repository gets the current saved values.
                    val nmea = SettingsRepository(applicationContext).loadSettings().nmea
                    liveDataRepository.updateSettings(nmea)
                    if (nmea.isLiveEnabled) liveDataRepository.startLocationUpdates(nmea.useNmeaGps)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's onDispose result comes from MainScreenLiveDataDisposable, which receives
        // the owner and observer it was registered with.
        MainScreenLiveDataDisposable(lifecycleOwner, observer)
    }

    val live = liveData.value
    // Position shows only when both latitude and longitude are non-null; otherwise it shows "--".
    val rows = listOf(
        "Position" to if (live.lat != null && live.long != null)
            "${formatCoordinateDDM(live.lat, true)}  ${formatCoordinateDDM(live.long, false)}" else "--",
        "SOG" to num(live.sog, " kn"),
        "COG" to num(live.cog, "°"),
        "Heading" to num(live.heading, "°"),
        "STW" to num(live.stw, " kn"),
        "TWA / TWS" to "${num(live.twa, "°")} / ${num(live.tws, " kn")}",
        "AWA / AWS" to "${num(live.awa, "°")} / ${num(live.aws, " kn")}",
        "TWD" to num(live.twd, "°"),
        "Source" to live.source,
        "Accuracy" to (live.accuracy?.let { String.format(Locale.US, "%.1f", it) } ?: "--"),
        "GPS age" to gpsAge.value,
        "NMEA" to live.nmeaStatus,
    )
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Live Data", style = MaterialTheme.typography.titleLarge)
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text("$label: ", fontWeight = FontWeight.Bold)
                Text(value)
            }
        }
        // Launched in the activity's lifecycleScope, so leaving the main screen does not cancel a
        // sync in progress.
        Button(onClick = { lifecycleScope.launch { syncLogsFromMainScreen() } }, modifier = Modifier.padding(top = 12.dp)) {
            Text("Sync logs to Drive")
        }
        if (syncStatus.value.isNotEmpty()) Text(syncStatus.value)
    }
}
