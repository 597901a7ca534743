/*
 * Serializable pair of an integer id and a name, compared by value as a data class.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class IdName (val id: Int, val name: String) : Serializable
