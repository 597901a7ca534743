/*
 * Pairs a student with an achievement list and a mark; only the mark is reassignable.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class AchievementChild(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val achievements: MutableList<Achievement>,
    var mark: String
) : Serializable
