/*
 * Groups three IdName lists (classes, children and stops) into one Serializable object.
 */
package com.obvaria.sbt_integration.ui.schoolrun.model

import java.io.Serializable
import java.util.ArrayList

data class SimpleDataRun(val classes: ArrayList<IdName>, val children: ArrayList<IdName>, val stops: ArrayList<IdName>) : Serializable
