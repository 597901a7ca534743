/*
 * Like Route, but with idroute, a supervisor and no choosenRoute flag.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class RouteLower(
    val name:String,
    val type:String,
    val idroute:Int,
    val color:String,
    val supervisor:String,
    val stops:List<Stop>
): java.io.Serializable
