/*
 * Holds a user id, name, a Double distance and an Int named isNewMessage.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ResultDriver(val idUser: Int, val name: String, val distance: Double, val isNewMessage: Int) : Serializable
