package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * Whether the user gets push notifications (active 1) or not (0) from one module.
 */
data class NotificationSetting(
    val idModule: Int,
    val name: String,
    var active: Int
) : Serializable
