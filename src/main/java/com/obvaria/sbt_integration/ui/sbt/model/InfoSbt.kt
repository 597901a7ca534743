/*
 * Bundles students, buses and the free-point log into one Serializable object.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable
import java.util.ArrayList

class InfoSbt(
    val students:ArrayList<ChildSbt>,
    val buses:List<Bus>,
    val logFreePoint: ArrayList<FreePoint>
): Serializable
