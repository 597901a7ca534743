/*
 * Serializable wrapper adding route, option, price, typeRoute, days and shuttlePM to OrderBooking
 * orders; equality spans all seven.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import com.obvaria.sbt_integration.model.OrderBooking
import java.io.Serializable
import java.util.ArrayList

data class OrderBookingExtend(
    var orders: ArrayList<OrderBooking>, var route:String, var option:String, var price:Double, var typeRoute:String, var days:String, var shuttlePM:String
):Serializable
