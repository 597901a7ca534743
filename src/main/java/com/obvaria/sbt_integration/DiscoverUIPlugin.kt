package com.obvaria.sbt_integration

import com.obvaria.sbt_integration.model.EventModel

/**
 * Holds the app's event bus, on which screens announce what changed (e.g. a note that was read).
 */
object DiscoverUIPlugin {
    private val bus = Bus()

    fun getBus(): Bus = bus

    class Bus {
        /**
         * The last event sent, null until the first one.
         */
        var lastEvent: EventModel? = null
            private set

        fun sendEvent(event: EventModel) {
            lastEvent = event
        }
    }
}
