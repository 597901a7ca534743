package com.obvaria.sbt_integration.ui.performance.model

import java.io.Serializable

/**
 * Student performance grouping achievements, exams and homework; the vals fix the references, but
 * the ArrayLists stay mutable.
 */
class PerformanceChild(
    val idStudent: Int,
    val name: String,
    val surname1: String,
    val achievements: ArrayList<Achievement>,
    val exams: ArrayList<Exam>,
    val homework: ArrayList<Homework>
):Serializable
