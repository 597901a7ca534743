/*
 * Carries one chat message: sender, text, numeric type, attached file id and name, creation string
 * and user id.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

/**
 * Equality and hashCode cover every var field, so changing one changes its hash.
 */
data class Message(var from: String,
                   var text: String,
                   var type: Int,
                   var idFile: Int,
                   var created: String,
                   var nameFile:String,
                   var idUserapp: Int):Serializable
