/*
 * Holds an absence record: an exception id, start and end dates, and weekdays, all mutable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class Absent(
    var idException: Int,
    var dateStart: String,
    var dateEnd: String,
    var weekdays: String
): java.io.Serializable
