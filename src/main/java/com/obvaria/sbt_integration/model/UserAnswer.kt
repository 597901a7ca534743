package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * The user's answer to one survey question. answer1 to answer5 are 1 for a chosen option and 0
 * otherwise; num holds a numeric answer and text a written one. Zeros and empty text mean
 * "unanswered".
 */
data class UserAnswer(
    var idAnswer: Int,
    var answer1: Int,
    var answer2: Int,
    var answer3: Int,
    var answer4: Int,
    var answer5: Int,
    var num: Int,
    var text: String
) : Serializable
