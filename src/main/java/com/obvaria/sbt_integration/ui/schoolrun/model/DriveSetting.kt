package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

/**
 * Writing this out also writes car, so Car must stay Serializable; dates are plain strings.
 */
data class DriveSetting(
    val transportType: ArrayList<String>,   // Ida y Vuelta //Solo ida  // Solo Vuelta
    val postalCode: String,
    val isTracking: Boolean,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>, //lista de los dias en '[L,M,X,J,V]' ['Lun','Mar',Mie','Jue',Vie']
    val car: Car,
    val isShare: Boolean                    // Compartir / no compartir nombre
): Serializable
