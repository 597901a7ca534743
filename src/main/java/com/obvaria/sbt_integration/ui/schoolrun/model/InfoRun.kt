package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * passengers is a var, so reassigning it changes equals and hashCode.
 */
data class InfoRun(
    val requests: Int, //Numero de solicitudes
    var passengers:ArrayList<Passenger>,
    val driveSetting: DriveSetting?, // Si no esta null es piloto
    val isRouteStarted: Boolean,
    val isNewMessage: Int // Contador de mensajes nuevos
): Serializable
