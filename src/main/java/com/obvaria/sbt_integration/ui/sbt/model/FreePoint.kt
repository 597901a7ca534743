/*
 * Serializable record of one logged position: student, coordinates, route name, date string and
 * status.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class FreePoint(
    val studentName:String,
    val studentSurname:String,
    val latitude:Double,
    val longitude:Double,
    val routeName:String,
    val date:String,
    val status:String
): Serializable{
}
