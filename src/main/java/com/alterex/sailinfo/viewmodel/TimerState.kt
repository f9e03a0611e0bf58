package com.alterex.sailinfo.viewmodel

/** Snapshot of the start-line timer. */
data class TimerState(
    val totalSeconds: Int = 300,
    val remainingSeconds: Double = 300.0,
    val elapsedSeconds: Int = 0,
    val isRunning: Boolean = false,
    val isFinished: Boolean = false,
    val isPostStart: Boolean = false,
)
