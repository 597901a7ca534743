/*
 * A route with coordinates, integer radius and its Stop list; stops cannot be reassigned, but the
 * list stays mutable.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Stop
import java.io.Serializable

class RoutePoint (
        val idRoute: Int,
        val name: String,
        val radius: Int,
        val latitude: Double,
        val longitude: Double,
        val stops:ArrayList<Stop>
) : Serializable
