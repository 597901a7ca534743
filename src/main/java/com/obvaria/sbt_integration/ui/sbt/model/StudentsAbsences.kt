/*
 * Mutable serializable student record with id, name and a list of Absent entries.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StudentsAbsences(
    var idStudent: Int,
    var name: String,
    var absents: ArrayList<Absent>
): Serializable
