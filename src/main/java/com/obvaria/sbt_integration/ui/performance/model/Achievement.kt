/*
 * Immutable achievement record with id, title, description and image string; Java-serializable.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Achievement(
    val idAchievement: Int,
    val title: String,
    val description: String,
    val image: String
) : Serializable
