/*
 * Serializable data class holding a card's id, last4, exp_month, exp_year and brand.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Card (
    var id: String,
    var last4: String,
    var exp_month: Int,
    var exp_year: Int,
    var brand: String
        ) : Serializable
