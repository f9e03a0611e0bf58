package com.alterex.sailinfo

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the final status and a toast with the number of files saved.
 */
suspend fun downloadFilesComplete(tvStatus: TextView, activity: IrishTidalDataActivity, successCount: Int) =
    withContext(Dispatchers.Main) {
        tvStatus.text = "Download Complete"
        Toast.makeText(activity, "Downloaded $successCount files", Toast.LENGTH_LONG).show()
    }
