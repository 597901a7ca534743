/*
 * One student's health record: identity fixed, while consent, contact, birth date and notes stay
 * mutable.
 */
package com.obvaria.sbt_integration.ui.health.model

data class ChildHealth (
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val surname2: String,
    var healthConsent: Boolean,
    var emergencyNumber: String,
    var dateOfBirth: String,
    var healthNotes: ArrayList<HealthNote>
)
