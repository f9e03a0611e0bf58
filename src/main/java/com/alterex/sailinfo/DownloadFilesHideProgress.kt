/*
 * Hides the progress bar on the main thread; INVISIBLE keeps its layout space, unlike GONE.
 */
package com.alterex.sailinfo

import android.view.View
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hide progress bar
 */
suspend fun downloadFilesHideProgress(progressBar: ProgressBar) = withContext(Dispatchers.Main) {
    progressBar.visibility = View.INVISIBLE
}
