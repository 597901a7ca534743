package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda el horario
 * @param subjects: lista de materias que trae el horario
 * @param excuses: lista de justificantes que trae el horario
 * @param classes: lista de clases que trae el horario
 * @param symbols: lista de simbolos que trae el horario
 * */
class Schedule(
    val subjects: List<SubjectTeacher>,
    val excuses: List<Excuse>,
    val classes: List<Classes>,
    val symbols: List<Symbol>
):Serializable{}
