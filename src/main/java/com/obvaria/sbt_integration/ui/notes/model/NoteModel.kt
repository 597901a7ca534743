/*
 * Serializable note record with display fields, option strings and a NoteAnswer; its type,
 * answers, read flag, class, teacher and needsSign can be reassigned after construction.
 */
package com.obvaria.sbt_integration.ui.notes.model

import java.io.Serializable

class NoteModel(
    val idNote: Int,
    val title: String?,
    val subtitle: String?,
    val date: String?,
    val hour: String?,
    var type: String?,
    val content: String?,
    val options: List<String>,
    var answers: NoteAnswer,
    var read: Boolean?,
    var className: String?,
    var teacher: String?,
    var needsSign: Int
) : Serializable
