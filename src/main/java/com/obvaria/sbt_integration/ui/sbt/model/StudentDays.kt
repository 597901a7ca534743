/*
 * Serializable pairing of a student id and name with a list of day strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentDays(
    val idStudent: Int,
    val name: String,
    val days: ArrayList<String>
): Serializable
