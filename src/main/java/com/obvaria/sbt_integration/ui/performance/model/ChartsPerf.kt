/*
 * Combines exam ChartMark entries with ChartsHomework data in one serializable object.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartsPerf(
    val exam: List<ChartMark>,
    val homework: ChartsHomework
) : Serializable
