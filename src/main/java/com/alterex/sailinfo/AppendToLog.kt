/*
 * Appends a message line to the on-screen log on the main thread, so any coroutine can call it.
 */
package com.alterex.sailinfo

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs a message to the UI thread
 */
suspend fun appendToLog(tvLog: TextView, message: String, svLog: ScrollView) = withContext(Dispatchers.Main) {
    tvLog.append("$message\n")
    // Scrolling after the append keeps the newest line visible.
    svLog.fullScroll(View.FOCUS_DOWN)
}
