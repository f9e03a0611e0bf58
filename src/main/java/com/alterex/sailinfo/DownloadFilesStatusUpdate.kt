/*
 * Shows the file being downloaded on the main thread; step 2 with three filenames shows
 * "Downloading file 2 of 3: name".
 */
package com.alterex.sailinfo

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Update status text for current file
 */
suspend fun downloadFilesStatusUpdate(tvStatus: TextView, currentStep: Int, filenames: List<String>, filename: String) =
    withContext(Dispatchers.Main) {
        tvStatus.text = "Downloading file $currentStep of ${filenames.size}: $filename"
    }
