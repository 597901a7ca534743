/*
 * Named route paired with its list of OptionPriceRGS entries; unlike its neighbours, it is not
 * Serializable.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class RouteRGS(
    val name: String,
    val optionPriceRGS: ArrayList<OptionPriceRGS>
)
