package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda información de una clase
 * @param idClass: id identificativa de la clase
 * @param className: nombre legible de la clase
 * */
class Classes(
        val idClass: Int,
        val className: String
):Serializable{}
