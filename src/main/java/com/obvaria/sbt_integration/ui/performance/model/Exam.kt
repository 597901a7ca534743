/*
 * Read-only exam record: id, title, created string and mark string.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class Exam(
    val idExam: Int,
    val title: String,
    val created: String,
    val mark: String
) : Serializable
