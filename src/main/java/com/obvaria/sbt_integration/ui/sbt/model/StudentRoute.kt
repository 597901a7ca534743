/*
 * Serializable student route assignment; dates, weekdays, stopUp, stopDown and pass type are all
 * held as strings.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class StudentRoute(
    val name: String,
    val route: String,
    val dateStart: String,
    val dateEnd: String,
    val weekdays: ArrayList<String>,
    val stopUp: String,
    val stopDown: String,
    val typePass: String,
    val idException: Int,
    val idStudent: Int
): Serializable
