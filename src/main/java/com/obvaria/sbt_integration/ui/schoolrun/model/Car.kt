/*
 * Serializable value record for a car; year is kept as text and capacity as an integer.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class Car (
    val make : String,
    val model : String,
    val plate : String,
    val year : String,
    val fuelType : String,
    val capacity : Int
): Serializable
