/*
 * Homework for one subject with ChildMark entries per student; unlike StudentExam, the subject
 * name can be reassigned.
 */
package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

class StudentHomework(
    val idHomework: Int,
    val idSubject: Int,
    val title: String,
    val created: String,
    val description: String,
    var subject: String,
    val students: ArrayList<ChildMark>
):Serializable
