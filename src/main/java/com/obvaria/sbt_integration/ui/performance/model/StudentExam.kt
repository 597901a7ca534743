/*
 * Exam of one subject listing students as ChildMark entries, whose marks are mutable in place.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentExam(
    val idExam: Int,
    val idSubject: Int,
    val title: String,
    val created: String,
    val subject: String,
    val students: ArrayList<ChildMark>
):Serializable
