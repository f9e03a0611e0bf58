/*
 * Holds two composable lambdas that render start line UI with fixed sample values and no-op
 * callbacks, for use as previews. One draws the countdown timer section alone in a black padded
 * box. The other draws the full racing screen from a hand-built timer state, computed boat state
 * and live data. Neither reads real state, so a change to the parameter list of
 * CountdownTimerSection or StartLineRacingScreenContent means updating these calls as well.
 */
package com.alterex.sailinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alterex.sailinfo.model.LiveDataState
import com.alterex.sailinfo.viewmodel.StartLineComputedState
import com.alterex.sailinfo.viewmodel.TimerState

// Shared composable content for the start line screen, its report dialog and its previews.
object StartLineScreenTexts {

    /**
     * The background is set before the padding, so the black also fills the 16 dp margin; swapping
     * the two would leave that margin undrawn around a black inner area.
     */
    internal val countdownTimerPreview: @Composable () -> Unit = {
        Box(
            modifier = Modifier.background(Color.Black).padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The timer runs at 120 s with a 15 s dockline total. Every button handler is empty,
            // so taps in the preview change nothing.
            CountdownTimerSection(
                timerState = TimerState(secondsRemaining = 120.0, isRunning = true),
                totalDocklineSeconds = 15.0,
                distanceInverted = false,
                onStartLine = {},
                onStartSequence = {},
                onReset = {},
                onCalibrateStbd = {},
                onCalibratePort = {},
                onSettings = {},
            )
        }
    }

    /**
     * The sample values agree with each other: 45 s on the timer minus 30 s to the line gives the
     * 15 s to burn, windDirection and twd are both 210, and the line distance equals the starboard
     * buoy distance. Permission is granted, location services are on and there is no error, yet
     * gpsAcquiring is still true.
     */
    internal val racingScreenPreview: @Composable () -> Unit = {
        StartLineRacingScreenContent(
            timerState = TimerState(secondsRemaining = 45.0, isRunning = true),
            boatState = StartLineComputedState(
                distanceToStbdBuoyMeters = 150.0,
                stbdBuoyBearing = 100.0,
                distanceToLineMeters = 150.0,
                portBuoyBearing = 190.0,
                lineBearing = 230.0,
                windDirection = 210.0,
                lineLengthMeters = 80.0,
                timeToLineSeconds = 30.0,
                timeToBurnSeconds = 15.0,
                favouredEnd = "PORT",
                lineBiasDegrees = 5.0,
                isOverLine = false,
                stbdLaylineBearing = 200.0,
                portLaylineBearing = 160.0,
                upperTwaBearing = 260.0,
                lowerTwaBearing = 180.0,
                lineCrossingRatio = 1.0,
                targetSpeed = 6.0,
            ),
            liveData = LiveDataState(
                lat = 51.0,
                lon = -9.0,
                heading = 45.0,
                tws = 12.0,
                twa = 30.0,
                aws = 15.0,
                twd = 210.0,
                awa = 255.0,
                bsp = 5.5,
                cog = 215.0,
                sog = 5.2,
            ),
            locationPermissionGranted = true,
            locationServicesEnabled = true,
            locationError = null,
            gpsAcquiring = true,
            onNavigateToUploadScreen = {},
            onNavigateToSettings = {},
            onStartSequence = {},
            onStartLine = {},
            onRequestPermissions = {},
            onEnableLocation = {},
            onCalibrateStartLine = {},
            onUpdateTwaRange = { _, _ -> },
        )
    }
}
