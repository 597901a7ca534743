/*
 * Mutable, serializable route record holding a nullable type and its priced stops.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class RoutePrice(
    var idRoute: Int,
    var route: String,
    var stops: ArrayList<StopPrice>,
    var type: Int?
): Serializable
