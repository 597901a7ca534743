package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda información de la materia del profesor
 * @param idSubjectTimetable: id identificador de la materia en el horario
 * @param subject: nombre de la materia dada
 * @param idClass: id de la clase
 * @param className: nombre de la clase dada por el profesor
 * @param time: hroario de la clase
 * @param started: valor para indicar que se esta realizando la clase.
 * @param students: lista de estudiantes de la clase
 * */
class SubjectTeacher(
        val idSubjectTimetable: Int,
        val subject: String,
        val idClass: Int,
        val className: String,
        val time: String,
        var started: Boolean,
        val students: List<Student>
):Serializable{}
