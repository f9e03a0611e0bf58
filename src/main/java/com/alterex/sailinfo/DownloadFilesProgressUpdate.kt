/*
 * Sets the progress bar to the given step on the main thread, so background work can report
 * progress.
 */
package com.alterex.sailinfo

import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Update progress bar
 */
suspend fun downloadFilesProgressUpdate(progressBar: ProgressBar, currentStep: Int) = withContext(Dispatchers.Main) {
    progressBar.progress = currentStep
}
