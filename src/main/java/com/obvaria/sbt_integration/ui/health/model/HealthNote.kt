/*
 * One student's health note, tagged by severity and type ids, with editable title, content and
 * phone.
 */
package com.obvaria.sbt_integration.ui.health.model

data class HealthNote (
    val idHealthNote: Int,
    val idStudent: Int,
    val idHealthNoteSeverity: Int,
    val idHealthNoteType: Int,
    var title: String,
    var content: String,
    var phone: String
)
