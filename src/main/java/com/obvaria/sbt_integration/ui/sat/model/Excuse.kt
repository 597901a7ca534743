package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Trabaja guardando información de una justificante
 * @param idExcuse idntificador del justifiante
 * @param idStudent id identificativa del estudiante
 * @param date fecha del justificante
 * @param message mensaje contenido en el justificante
 * @param type tipo de justificante
 * @param file1 nombre del archivo
 * @param file2 ruta del archivo
 * @param image1 nombre de la imagen
 * @param image2 ruta de la imagen
 * @param subject materia en la cual es el justificante
 * @param time horario del justificante
 * @param name name del estudiante
 * @param surname1 primer apellido del estudiante
 * */
class Excuse(
        val idExcuse: Int,
        val idStudent: Int,
        val date: String,
        var message: String,
        var type: String,
        val file1: String,
        val file2: String,
        val image1: String,
        var image2: String,
        val subject: String,
        val time: String,
        val name: String,
        var surname1: String
):Serializable{}
