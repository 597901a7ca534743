/*
 * Read-only serializable route summary: id, route name and a list of StopShort entries.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class RouteShort(
    val idRoute: Int,
    val route: String,
    val stops: List<StopShort>
): Serializable
