/*
 * Serializable data class wrapping a single card id string, idCard, and nothing else.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class CardAux(var idCard: String): Serializable
