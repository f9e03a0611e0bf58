/*
 * Holds one serializable snapshot of start-line and navigation readings; every field has a
 * default, so a partly known state can still be built and encoded.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing keys take these defaults: null for readings, "--" for lineBias and false
 * for isOCS.
 */
@Serializable
data class StartSnapshot(
    val distanceToLineM: Double? = null,
    val timeToBurnSecs: Double? = null,
    val sogKts: Double? = null,
    val cogDeg: Double? = null,
    val stwKts: Double? = null,
    val headingDeg: Double? = null,
    val optimalHeadingDeg: Double? = null,
    val twdDeg: Double? = null,
    val twsKts: Double? = null,
    val lineBias: String = "--",
    val lineBiasDeg: Double? = null,
    val isOCS: Boolean = false,
    val tidalSet: Double? = null,
    val tidalDrift: Double? = null,
    val gpsAccuracy: Float? = null,
    val gpsSource: String? = null
)
