package com.alterex.sailinfo

import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * successCount is a shared mutable counter; its element is read only when this runs on Main.
 */
suspend fun downloadFilesComplete(tvStatus: TextView, activity: IrishTidalDataActivity, successCount: Ref.IntRef) =
    withContext(Dispatchers.Main) {
        tvStatus.text = "Download Complete"
        Toast.makeText(activity, "Downloaded ${successCount.element} files", Toast.LENGTH_LONG).show()
    }
