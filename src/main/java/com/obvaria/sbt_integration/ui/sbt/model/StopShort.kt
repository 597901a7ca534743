/*
 * Immutable serializable stop summary: id, name and expected time as a string.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StopShort(
    val idStop: Int,
    val stop: String,
    val expectedTime: String
): Serializable
