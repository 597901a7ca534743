/*
 * Carries one subject's present, absent, other and late counts with a date string and a class
 * total, Serializable so it can travel inside ChartsSat.
 */
package com.obvaria.sbt_integration.ui.sat.model.analytics

import java.io.Serializable

class SubjectAn(
    val subject: String,
    val present: Int,
    val absent: Int,
    val other: Int,
    val late: Int,
    val date: String,
    val totalClassesToday: Int
) : Serializable
