/*
 * Serializable student summary: id, name, current travel type and year as a string.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentSimple(
    val idStudent: Int,
    val name: String,
    val currentTravelType: String,
    val year: String
): Serializable
