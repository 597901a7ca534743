/*
 * A student's id and names, with a mark that can be reassigned.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class ChildMark(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    var mark: String
) : Serializable
