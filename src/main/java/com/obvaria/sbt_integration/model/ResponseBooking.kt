/*
 * Booking result with order id, confirmation flag and StudentDays list, not Serializable like the
 * others.
 */
package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.StudentDays

class ResponseBooking(
        val idBookingParentOrder: Int,
        val bookingConfirmed: Boolean,
        val daysCalendar: ArrayList<StudentDays>,
)
