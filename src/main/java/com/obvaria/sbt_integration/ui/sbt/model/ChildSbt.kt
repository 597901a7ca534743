/*
 * Student name, surnames, id and status; Serializable, as the list inside InfoSbt requires.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class ChildSbt(

    val name:String,
    val surnames:String,
    val idStudent:Int,
    val status:String
): Serializable
