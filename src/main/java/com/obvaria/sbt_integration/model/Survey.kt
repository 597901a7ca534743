package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * One question of a survey. type is "text", "numeric", "simple" or "multiple"; the choice
 * questions offer the non-empty answer1 to answer5.
 */
data class Survey(
    val idSurvey: Int,
    val idAnswer: Int,
    val type: String,
    val question: String,
    val answer1: String?,
    val answer2: String?,
    val answer3: String?,
    val answer4: String?,
    val answer5: String?
) : Serializable
