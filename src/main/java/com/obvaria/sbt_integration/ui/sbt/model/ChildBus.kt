/*
 * One student on a bus, as listed in Bus.students, with stop ids, status and name.
 */
package com.obvaria.sbt_integration.ui.sbt.model

class ChildBus(
    val idStudent: Int,
    val idstopup: Int,
    val idstopdown: Int,
    val status: String,
    val name: String,
    val surname1: String
): java.io.Serializable
