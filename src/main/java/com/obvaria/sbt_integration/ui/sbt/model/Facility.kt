/*
 * Mutable id-name pair; as a data class, equality compares both fields.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class Facility (
    var idFacility:Int,
    var name:String
)
