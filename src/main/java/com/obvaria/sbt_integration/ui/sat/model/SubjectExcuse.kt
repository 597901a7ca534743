package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda información de las materias para un justificante
 * @param idSubjectTimetable: id identificativa de la materia en el horario
 * @param subject: materia
 * @param check: si se encontró checado
 * */
class SubjectExcuse(
        val idSubjectTimetable: Int,
        val subject: String,
        var check: Boolean
):Serializable{}
