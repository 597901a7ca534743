/*
 * A payment's id, description and price; only price and currency fields are mutable.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class Payment (
        val idPayment: Int,
        val description: String,
        var price: Double,
        var currency: String,
        var currencySymbol: String
) : Serializable
