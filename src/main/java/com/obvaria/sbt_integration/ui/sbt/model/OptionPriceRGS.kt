/*
 * A price with three independent flags; nothing stops several being true.
 */
package com.obvaria.sbt_integration.ui.sbt.model

data class OptionPriceRGS(
    val price: Double,
    val isPerTerm: Boolean,
    val isPerDay: Boolean,
    val isReturn: Boolean
)
