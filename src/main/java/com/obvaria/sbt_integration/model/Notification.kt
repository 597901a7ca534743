package com.obvaria.sbt_integration.model

import com.obvaria.sbt_integration.ui.sbt.model.Booking
import java.io.Serializable

/**
 * booking and payment are non-null, so every notification must carry both, whatever its type.
 */
data class Notification (
        var idNotification: Int,
        var type: String,
        var title: String,
        var text: String,
        var created: String,
        var module: String,
        var booking: Booking,
        var payment: Payment
                        ) : Serializable
