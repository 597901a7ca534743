/*
 * Serializable driver record pairing an id and name with its passengers and a textual route start
 * time.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class DriverInfo(
    val idDriver : Int,
    val nameDriver : String,
    val passengers: ArrayList<Passenger>,
    val startTimeRoute: String
): Serializable
