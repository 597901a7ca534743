/*
 * Mutable serializable stop entry with id, name, expected time, a double price and radlett.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

data class StopPrice(
    var idStop: Int,
    var stop: String,
    var timeExpected: String,
    var price: Double,
    var radlett: Int
): Serializable
