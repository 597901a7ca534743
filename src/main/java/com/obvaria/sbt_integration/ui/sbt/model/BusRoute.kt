/*
 * Plain holder linking a route name and id to a bus id.
 */
package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Does not implement Serializable, unlike the other model classes here.
 */
class BusRoute(
    val route: String,
    val idRoute: Int,
    val idBus: Int
)
