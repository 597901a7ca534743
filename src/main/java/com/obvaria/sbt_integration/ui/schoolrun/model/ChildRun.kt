/*
 * Serializable child record; only its status string can be reassigned after creation.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class ChildRun(
    val idChild: Int, val name: String, var status: String
) : Serializable
