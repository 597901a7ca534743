package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda la información del estudiante y si esta ausente o presente
 * @param idStudent: id identificativo del estudiante
 * @param name: nombre del estudiante
 * @param surname1: apellido 1 del estudiante
 * @param status: estatus de se se encuentra presente o ausente
 * @param reason: razon por la cual se encuentra ausente el estudiante
 * @param nfc: codigo identitificador del NFC del estudiante
 * @param attendanceStatusSymbol: simbolo de estatus de asistencia del estudiante
 * */
class Student(
        val idStudent: Int,
        val name: String,
        val surname1: String,
        var status: String,
        var reason: String,
        var nfc: String,
        var attendanceStatusSymbol: Symbol,
):Serializable{}
