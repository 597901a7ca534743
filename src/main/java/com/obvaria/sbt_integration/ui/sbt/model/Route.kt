package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Plain class, not Serializable, unlike most models in this package.
 */
class Route(
    val name:String,
    val type:String,
    val idRoute:Int,
    val color:String,
    val stops:List<Stop>,
    val choosenRoute:Boolean,
)
