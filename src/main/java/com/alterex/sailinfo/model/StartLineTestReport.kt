package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

/**
 * A user's verdict on one start, written to the log with the snapshot taken at T=0 (null if the
 * countdown never reached zero).
 */
@Serializable
data class StartLineTestReport(
    val timestamp: Long,
    val commentary: String,
    val wasCorrect: Boolean,
    val snapshot: StartSnapshot? = null
)
