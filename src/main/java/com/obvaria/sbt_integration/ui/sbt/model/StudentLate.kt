/*
 * Serializable student record linking an id and name to an idRouteLate value.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentLate(
    val name: String,
    val idStudent: Int,
    val idRouteLate: Int
):Serializable
