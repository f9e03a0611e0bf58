/*
 * Models a start line as two serializable marks; every field has a default.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

@Serializable
data class StartLine(
    val label: String = "New Start Line",
    val pinMark: StartLineMark = StartLineMark("Pin"),
    val committeeMark: StartLineMark = StartLineMark("Committee Boat"),
)
