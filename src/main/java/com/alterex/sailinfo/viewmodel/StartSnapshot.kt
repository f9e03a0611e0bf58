/*
 * Immutable bundle of start readings where every numeric field defaults to null, meaning no value,
 * and isOCS defaults to false.
 */
package com.alterex.sailinfo.viewmodel

data class StartSnapshot(
    val distanceToLineM: Double? = null,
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
    val tidalDrift: Double? = null
)
