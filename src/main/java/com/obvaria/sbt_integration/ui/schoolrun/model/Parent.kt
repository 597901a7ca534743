/*
 * Holds a parent's id and name as a Serializable value.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable

data class Parent(val idParent: Int, val parentName: String) : Serializable
