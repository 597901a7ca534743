/*
 * Describes a chat room with display fields, a preview of its last message and its member list.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Serializing a Room also serializes each User in members, which works because User is
 * Serializable.
 */
data class Room(
            var idRoom: String,
            var name: String,
            var isGroup: Int,
            var photo: String,
            var color: String,
            var idRoomUser: Int,
            var textLastMessage: String,
            var fromLastMessage:String,
            var typeLastMessage: Int,
            var members: ArrayList<User>):Serializable
