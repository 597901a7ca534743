/*
 * One chart entry: a mark label with its integer value, immutable.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChartMark(
    val mark: String,
    val value: Int
) : Serializable
