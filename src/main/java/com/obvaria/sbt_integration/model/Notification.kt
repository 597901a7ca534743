package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Booking
import java.io.Serializable

/**
 * booking and payment are optional: a notification carries one, the other or neither.
 */
data class Notification (
        var idNotification: Int,
        var type: String,
        var title: String,
        var text: String,
        var created: String,
        var module: String,
        var booking: Booking?,
        var payment: Payment?
                        ) : Serializable
