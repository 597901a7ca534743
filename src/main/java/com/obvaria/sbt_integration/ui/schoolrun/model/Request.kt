/*
 * Holds one request's dates, weekdays, travel type, parent, student and stop names.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Dates and status stay plain Strings here, not parsed types; isMine is the only Boolean.
 */
data class Request(val idRequest: Int, val status: String, val dateStart: String, val dateEnd: String, val weekdays: ArrayList<String>, val typeTravel: String, val parentName: String, val studentName: String, val nameStop: String, val isMine: Boolean, val created: String) : Serializable
