package com.obvaria.sbt_integration.ui.sbt

import android.os.Handler
import android.os.SystemClock
import android.view.animation.LinearInterpolator
import com.obvaria.sbt_integration.R
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * One frame of a marker's glide from startGeoPoint to toPosition: the marker is placed at the
 * interpolated point, and the runnable posts itself again 16 ms later until duration has passed.
 */
class AnimateMarker(
    private val start: Long,
    private val interpolator: LinearInterpolator,
    private val duration: Long,
    private val toPosition: GeoPoint,
    private val startGeoPoint: IGeoPoint,
    private val marker: Marker,
    private val handler: Handler,
    private val activity: MapActivity
) : Runnable {

    override fun run() {
        val elapsed = SystemClock.uptimeMillis() - start
        val t: Float = interpolator.getInterpolation((elapsed.toFloat() / duration).coerceAtMost(1f))

        val longitude = t * toPosition.longitude + (1 - t) * startGeoPoint.longitude
        val latitude = t * toPosition.latitude + (1 - t) * startGeoPoint.latitude
        marker.position = GeoPoint(latitude, longitude)
        activity.findViewById<MapView>(R.id.mapView).invalidate()

        if (t < 1.0) {
            // Post again 16ms later (1 screen frame).
            handler.postDelayed(this, 16)
        }
    }
}
