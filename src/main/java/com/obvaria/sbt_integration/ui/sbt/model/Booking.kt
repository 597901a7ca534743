/*
 * Mutable booking record; price, tax, priceTax, subTotal and total are stored as given, not
 * computed from one another here.
 */
package com.obvaria.sbt_integration.ui.sbt.model

/**
 * As a data class, equality, hashCode and copy cover all eighteen fields, including token.
 */
data class Booking(
    var idBooking: Int,
    var school: String,
    var numPassenger: Int,
    var paid: Int,
    var observation: String,
    var active: Int,
    var type: Int,
    var description: String,
    var dateInbound: String,
    var price: Double,
    var tax: Double,
    var priceTax: Double,
    var subTotal: Double,
    var total: Double,
    var dateOutbound: String,
    var currency: String,
    var currencySymbol: String,
    var token: String
): java.io.Serializable
