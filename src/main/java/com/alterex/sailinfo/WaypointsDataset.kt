package com.alterex.sailinfo

// class for waypoint dataset
data class WaypointsDataset(
    val waypointId : Int,
    val waypointName : String,
    val waypointLatDDM : String,
    val waypointLatDMS : String = "",
    val waypointLatDD : String  = "",
    val waypointLongDDM : String,
    val waypointLongDMS : String = "",
    val waypointLongDD : String = ""
)
