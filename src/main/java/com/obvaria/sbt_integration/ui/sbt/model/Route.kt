package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Serializable like the InfoLate that holds it.
 */
class Route(
    val name:String,
    val type:String,
    val idRoute:Int,
    val color:String,
    val stops:List<Stop>,
    val choosenRoute:Boolean,
): java.io.Serializable
