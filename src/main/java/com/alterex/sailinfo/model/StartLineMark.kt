/*
 * Stores label, lat and long as strings, all empty by default.
 */
package com.alterex.sailinfo.model

import kotlinx.serialization.Serializable

@Serializable
data class StartLineMark(
    val label: String = "",
    val lat: String = "",
    val long: String = "",
)
