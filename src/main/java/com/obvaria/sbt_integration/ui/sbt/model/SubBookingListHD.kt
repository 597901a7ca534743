/*
 * Serializable booking row for a student; the duration and ids are Ints, while dates, status,
 * type, weekdays, stops and route are strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class SubBookingListHD(
    val idStudent: Int,
    val name: String,
    val durationBooking: Int,
    val idBooking: Int,
    val dateStart: String,
    val dateEnd: String,
    val statusBooking: String,
    val typeBooking: String,
    val weekdays: String,
    val stopUp: String,
    val stopDown: String,
    val route: String
):Serializable
