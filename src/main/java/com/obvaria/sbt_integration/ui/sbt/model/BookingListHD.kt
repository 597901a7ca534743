/*
 * Read-only row about one student's booking; dates, status, type, weekdays, stops and route are
 * kept as plain strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

/**
 * Not a data class, so equality is by identity; subException is typed Any and needs a cast before
 * specific use.
 */
class BookingListHD(
    val idStudent : Int,
    val name : String,
    val durationBooking: Int,
    val idBooking: Int,
    val dateStart : String,
    val dateEnd: String,
    val statusBooking : String,
    val typeBooking: String,
    val weekdays: String,
    val stopUp: String,
    val stopDown: String,
    val route: String,
    val subException: Any
)
    : java.io.Serializable
