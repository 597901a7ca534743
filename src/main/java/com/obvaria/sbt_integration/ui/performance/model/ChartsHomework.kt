/*
 * Homework chart data: two totals, a sign integer and ChartMark entries.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartsHomework(
    val totalHomeworkWithSign: Int,
    val sign: Int,
    val totalHomeworkWithNote: Int,
    val notes: List<ChartMark>
) : Serializable
