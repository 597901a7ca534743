/*
 * Holds one school's profile, map coordinates, per-module Int flags, social links and payment
 * terms; being Serializable, it can be put into an Intent or Bundle extra.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * A plain class rather than a data class, so equality is by reference; only the five payment
 * fields are var and can change after construction.
 */
class School (

        val idSchool: Int,
        val school: String,
        val logo: String,
        val address: String,
        val latitude:Double,
        val longitude:Double,
        val moduleBusTracker:Int,
        val moduleAttendanceTracker:Int,
        val moduleNotesTracker:Int,
        val moduleNewsTracker:Int,
        val modulePerformanceTracker:Int,
        val linkedin:String,
        val facebook:String,
        val twitter:String,
        val instagram:String,
        val isParentOnly:Int,
        val isNormalWithCapacity:Int,
        var payNecessary:Boolean,
        var payValue:Double,
        var payCurrency:String,
        var payCurrencySymbol:String,
        var payValidDate:String,
): Serializable
