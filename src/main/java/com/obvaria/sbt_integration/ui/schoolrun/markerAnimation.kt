package com.obvaria.sbt_integration.ui.schoolrun

import android.os.Handler
import android.os.SystemClock
import android.view.animation.Interpolator
import kotlinx.android.synthetic.main.activity_journey_tracker.*
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * One frame of a car marker's slide from startGeoPoint to toPosition. It posts itself again about
 * every 16 ms until duration has passed, and the last frame puts the marker exactly on toPosition.
 */
class markerAnimation(
    private val start: Long,
    private val interpolator: Interpolator,
    private val duration: Long,
    private val toPosition: GeoPoint,
    private val startGeoPoint: IGeoPoint,
    private val marker: Marker,
    private val handler: Handler,
    private val activity: JourneyTrackerActivity
) : Runnable {
    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        val t = interpolator.getInterpolation(Math.min(1f, elapsed.toFloat() / duration))
        val latitude = t * toPosition.latitude + (1 - t) * startGeoPoint.latitude
        val longitude = t * toPosition.longitude + (1 - t) * startGeoPoint.longitude
        marker.position = GeoPoint(latitude, longitude)
        activity.mapView.invalidate()

        if (elapsed < duration) {
            handler.postDelayed(this, 16)
        }
    }
}
