/*
 * Serializable stop: id, name, double coordinates, and expected time and weight held as strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class Stop(
    val name: String,
    val idStop: Int,
    val latitude: Double,
    val longitude: Double,
    val timeExpected: String,
    val stopWeight: String
): Serializable
