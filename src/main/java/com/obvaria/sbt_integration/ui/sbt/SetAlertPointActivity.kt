/*
 * Lets the user place an alert point and pick its radius on an osmdroid map, then saves or deletes
 * that point for a route through the API client. onCreate centres the map on the logged user's
 * first school, adds one translucent circle polygon, reads the intent extras and draws a marker
 * for each stop. The circle is redrawn around the map centre whenever the map scrolls or the
 * spinner changes. That same centre is what Save sends. radiusSelected, in metres, is shared by
 * the spinner listener, the circle and the save request.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged

import kotlinx.android.synthetic.main.activity_set_alert_point.*

import okhttp3.ResponseBody

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetAlertPointActivity : AppCompatActivity() {

    //Parametros que vienen del intent a esta pantalla
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var idRoute: Int = 0

    /**
     * Parallel to radiusValues: the label at index i describes the metre value at the same index,
     * e.g. "0.25 miles" at index 4 pairs with 402.
     */
    private val radiusOptions = arrayOf("0.05 miles", "0.1 miles", "0.15 miles", "0.2 miles", "0.25 miles", "0.5 miles", "1 mile")
    private val radiusValues = arrayOf(80, 160, 241, 321, 402, 804, 1609)

    private val radiusOptionsKm = arrayOf("100 m", "200 m", "500 m", "800 m", "1 Km", "1.5 Km", "2 Km")
    private val radiusValuesKm = arrayOf(100, 200, 500, 800, 1000, 1500, 2000)

    /**
     * Radius in metres; 80 matches the first spinner option, so label, circle and spinner agree
     * before any selection.
     */
    private var radiusSelected: Int = 80
    /**
     * Stays -1 when the caller passes no "idStudent" extra, and is sent as-is by the delete
     * request.
     */
    private var idStudent = -1
    private var stops = ArrayList<Stop>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_alert_point)

        radiusSelected = 80
        lblRadius.text = String.format(getString(R.string.radiusvalue), "0.05 miles")

        clicks()
        setupSpinner()

        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.hurst"
        mapView.setClickable(true)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)
        // Needs a logged user with at least one school; the `!!` and `[0]` throw otherwise.
        mapView.controller.setZoom(15)
        mapView.controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))
        //Crando poligono
        val pointsCircle = Polygon.pointsAsCircle(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude), radiusSelected.toDouble())
        val polygon = Polygon()
        polygon.setId("radius")
        polygon.points = pointsCircle
        polygon.fillColor = resources.getColor(R.color.BlueAlphalight)
        polygon.strokeWidth = 0F
        polygon.strokeColor = resources.getColor(android.R.color.transparent)
        mapView.overlays.add(polygon)

        // Scrolling moves the map centre, so the circle is re-centred to keep showing the area
        // that Save would submit.
        mapView.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                changeRadius()
                return true
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                return true
            }

        })



        //Obteniendo parametros de intent
        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        // Overrides the default 80; moveToAlertPoint later maps this value back to a spinner
        // position.
        radiusSelected = intent.getIntExtra("radius", radiusSelected)
        idRoute = intent.getIntExtra("idRoute", 0)
        idStudent = intent.getIntExtra("idStudent", -1)
        // Requires a "stops" extra; a missing one makes the non-null cast throw.
        stops = intent.getSerializableExtra("stops") as ArrayList<Stop>

        drawStops()

        /*
        *  En caso de que existan latitud y longitud significa que
        *  el padre ya tiene un alerta preconfigurado, y se debe de habilitar
        *  el boton de eliminar alerta
        * */
        if (latitude != 0.0 && longitude != 0.0) {
            btnDelete.visibility = View.VISIBLE
            moveToAlertPoint()
        }
    }

    /**
     * dibuja el marcador de cada paradero
     * */
    private fun drawStops() {
        for (stop in stops) {
            val marker = Marker(mapView)
            // Writes into the marker's existing position object instead of assigning a new
            // GeoPoint.
            marker.position.latitude = stop.latitude
            marker.position.longitude = stop.longitude
            marker.title = stop.name
            marker.icon = resources.getDrawable(R.drawable.ic_stop_1)
            mapView.overlays.add(marker)
        }
    }

    /**
     * Mueve la camara del mapa hacia la coordenada del punto de alerta que ya exita
     * */
    private fun moveToAlertPoint() {
        //Se setea en el spinner el valor del radio exitente
        if (radiusSelected == 1609 || radiusSelected == 2000) {
            spnRadius.setSelection(radiusOptions.lastIndex)
        } else {
            // Tracks the index while scanning for an exact metre match. A value that is not in
            // radiusValues selects nothing, and the spinner keeps position 0.
            var i = 0
            for (radius in radiusValues) {
                if (radius == radiusSelected) {
                    spnRadius.setSelection(i)
                }
                i++
            }
        }

        //Posicionando cámara en coordenada del punto de alerta
        mapView.controller.animateTo(GeoPoint(latitude, longitude))
    }

    /**
     * cambiando el radio del poligono en el mapa
     * */
    private fun changeRadius() {
        // Reshapes every Polygon overlay. Only the one circle is a Polygon; the stop markers are
        // skipped.
        for (overlay in mapView.overlays) {
            if (overlay is Polygon) {
                overlay.setPoints(Polygon.pointsAsCircle(GeoPoint(mapView.mapCenter.latitude, mapView.mapCenter.longitude), radiusSelected.toDouble()))
            }
        }
        // Forces a redraw so the new circle shows without waiting for another map event.
        mapView.invalidate()
    }

    /**
     * Adapter para el spinner y su interaccion
     * */
    private fun setupSpinner() {
        //Carga de opciones al spinner
        val adapterSpinner = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, radiusOptions)

        adapterSpinner.setDropDownViewResource(R.layout.item_student_bus)

        // Also fires for the initial selection once the adapter is set, and after setSelection in
        // moveToAlertPoint. Either way it overwrites radiusSelected from radiusValues.
        spnRadius.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                radiusSelected = radiusValues[pos]

                lblRadius.text = String.format(getString(R.string.radiusvalue), radiusOptions[pos])

                // Hides the text of the selected item view, leaving lblRadius to show the chosen
                // radius.
                view?.findViewById<TextView>(R.id.lblTextSpinner)?.visibility = View.INVISIBLE

                changeRadius()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        spnRadius.adapter = adapterSpinner
    }

    /**
     * Clicks para los botones
     * */
    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // The alert point is the current map centre, the same point the circle is drawn
            // around.
            val geoPoint = mapView.mapCenter

            // With `?.`, no request is made when buildApiClient returns null.
            val mCall: Call<ResponseBody>? = buildApiClient(this)?.postSetPointAlertParent(idRoute, geoPoint.latitude, geoPoint.longitude, radiusSelected)
            mCall?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    // On a non-successful HTTP status the screen stays open with no toast, and
                    // only the progress bar is hidden.
                    if (response.isSuccessful) {
                        showSuccessToast(this@SetAlertPointActivity, getString(R.string.alert_point_created))
                        // Reports success to the launching activity before closing.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@SetAlertPointActivity, getString(R.string.connect_error))
                    progressBar.visibility = View.GONE
                }

            })

        }

        btnDelete.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            // Delete identifies the alert by student and route only, not by coordinates or radius.
            val mCall: Call<ResponseBody>? = buildApiClient(this)?.postDeletePointAlert(idStudent, idRoute)
            mCall?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    if (response.isSuccessful) {
                        showSuccessToast(this@SetAlertPointActivity, getString(R.string.alert_point_deleted))
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    progressBar.visibility = View.GONE
                }

                // Network or conversion failure: shows the connection-error toast and leaves the
                // screen open for a retry.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@SetAlertPointActivity, getString(R.string.connect_error))
                    progressBar.visibility = View.GONE
                }
            })
        }


    }
}
