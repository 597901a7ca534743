package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * La clse subject guarda información de la materia la cual el profesor da.
 * @param idSubject identificador de la materia
 * @param name nombre de la materia
 * @param subject materia dada
 * @param time horario de la materia
 * @param surname1 primer apellido del profesor
 * @param status estado de la clase, iniciada o no
 * */
class Subject(
        val idSubject: Int,
        val name: String,
        val subject: String,
        var time: String,
        var surname1: String,
        var status: String
):Serializable{}
