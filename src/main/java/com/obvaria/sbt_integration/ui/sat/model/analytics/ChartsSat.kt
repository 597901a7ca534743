/*
 * Groups two single SubjectAn records and two SubjectAn lists into one Serializable chart payload.
 */
package com.obvaria.sbt_integration.ui.sat.model.analytics

import java.io.Serializable

class ChartsSat(
    val today: SubjectAn,
    val subjects: ArrayList<SubjectAn>,
    val twoWeeks: ArrayList<SubjectAn>,
    val global: SubjectAn
) : Serializable
