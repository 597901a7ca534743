/*
 * Drop-off record by route, bus and dates; compares by identity, not fields.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteDropOff (
    val route:String,
    val idRoute:Int,
    val idBus:Int,
    val dateStart:String,
    val dateEnd:String,
    val idDropoff:Int
)
