/*
 * Holds a stop's id, latitude and longitude, name, and a date kept as a String.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class StopRun(val idStop: Int, val latitude: Double, val longitude: Double, val name: String, val date: String) : Serializable
