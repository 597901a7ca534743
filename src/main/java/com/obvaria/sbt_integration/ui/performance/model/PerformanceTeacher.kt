package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

/**
 * A student's identity with achievements, images, and StudentExam and StudentHomework entries that
 * each hold ChildMark lists, plus AchievementChild students.
 */
class PerformanceTeacher(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val achievements: ArrayList<Achievement>,
    val images: ArrayList<Image>,
    val exams: ArrayList<StudentExam>,
    val homework: ArrayList<StudentHomework>,
    val students: ArrayList<AchievementChild>
):Serializable
