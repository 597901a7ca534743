/*
 * Snapshot of a bus with position, movement flag, speed, capacity, last verified stop, its
 * students and route.
 */
package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Java serialization of a Bus also writes its students list and its route, so both must be
 * serializable.
 */
class Bus(
    val idBus: Int,
    val movement: Boolean,
    val latitude : Double ,
    val longitude: Double,
    val stopLastVerified: Int,
    val name: String,
    val students : List<ChildBus>,
    val route : RouteLower,
    val capacity: Int,
    val speed: Double

    ): java.io.Serializable
