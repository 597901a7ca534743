package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda la información de un hijo (alumno)
 * @param idStudent: id identificativa del hijo
 * @param name: nombre del hijo
 * @param surname1: primer apellido del hijo
 * @param surname2: segundo apellido del hijo
 * @param subjects: lista de materias con las que cuenta el hijo
 * @param excuses: lista de justificantes que tiene el hijo
 * */
class Child(
        val idStudent: Int,
        val name: String,
        val surname1: String,
        val surname2: String,
        val subjects: List<Subject>,
        val excuses: List<Excuse>
):Serializable{}
