package com.obvaria.sbt_integration.ui.sat.model

import java.io.Serializable

/**
 * Clase que guarda información del symbolo o tipo de asistencia
 * @param idAttendanceSymbol id identificador del simbolo
 * @param idAttendanceSymbolGroup id identificador del grupo de simbolo
 * @param symbol simbolo
 * @param status estado de la apertura de la symbolo
 * */
class Symbol(
        val idAttendanceSymbol: Int,
        val idAttendanceSymbolGroup: Int,
        val symbol: String,
        val status: String
):Serializable{}
