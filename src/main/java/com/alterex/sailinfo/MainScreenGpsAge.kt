/*
 * Keeps gpsAgeStr showing the seconds since the last GPS fix. It refreshes about every 100 ms in
 * an endless loop that stops only when its coroutine is cancelled.
 */
package com.alterex.sailinfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alterex.sailinfo.model.LiveDataState
import java.util.Locale
import kotlinx.coroutines.delay

internal suspend fun MainActivity.updateGpsAge(
    liveData: State<LiveDataState>,
    gpsAgeStr: MutableState<String>
) {
    while (true) {
        // Until the first fix arrives, the string is left unchanged. Later, a fix 2500 ms old
        // shows as "2.5s ago".
        if (liveData.value.lastGpsTime != null) {
            val ageMs = System.currentTimeMillis() - liveData.value.lastGpsTime!!
            val ageSec = ageMs / 1000.0
            val s = String.format(Locale.US, "%.1fs ago", ageSec)
            gpsAgeStr.value = s
        }
        delay(100)
    }
}
