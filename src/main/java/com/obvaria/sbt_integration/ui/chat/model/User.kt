/*
 * Holds one user's id, name, profile photo, token and keyRooms as Serializable strings and ints.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class User(var idUser: Int,
                var name: String,
                var photoProfile: String,
                var token: String,
                var keyRooms: String):Serializable
