package com.obvaria.sbt_integration.gcm

import java.util.concurrent.atomic.AtomicInteger

/**
 * Ids for the posted notifications: each read gives a new one, so notifications stack instead of
 * replacing each other.
 */
object NotificationID {
    private val counter = AtomicInteger(0)

    val id: Int
        get() = counter.incrementAndGet()
}
