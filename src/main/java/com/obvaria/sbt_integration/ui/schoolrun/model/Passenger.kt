/*
 * Holds one passenger with their end date, status, creation time and linked parents.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

/**
 * Only status, created and isUploading are var, so they can change after construction.
 */
data class Passenger(val idPassenger: Int, val name: String, val dateEnd: String, var status: String, val parents: ArrayList<Parent>, var created: Date, var isUploading: Boolean) : Serializable
