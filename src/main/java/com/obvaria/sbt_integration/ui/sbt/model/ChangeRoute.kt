/*
 * Mutable record pairing a student with old and new route ids, stop ids, a date range, weekdays,
 * an exception value and a reason.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class ChangeRoute (
    var idStudent: Int,
    var dateStart: String,
    var dateEnd: String,
    var idNewRoute: Int,
    var idOldRoute: Int,
    var idStopUp: Int,
    var idStopDown: Int,
    var exception: Int,
    var weekDays: String,
    var reason: String

): java.io.Serializable
