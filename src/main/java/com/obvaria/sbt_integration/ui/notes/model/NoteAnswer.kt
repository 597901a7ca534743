/*
 * Serializable answer pairing a text reason with a mutable list of Boolean flags.
 */
package com.obvaria.sbt_integration.ui.notes.model

import java.io.Serializable

class NoteAnswer(
    val reason: String,
    val options: MutableList<Boolean>
) : Serializable
