// Stand-in for Google Maps (com.google.android.gms.maps), which cannot run without Google Play
// services: a map that keeps the markers it adds and the camera's target, and keeps its marker click listener.
// It draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.CopyOnWriteArrayList

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    // The app adds and removes markers from socket threads as well as the main thread
    val markers = CopyOnWriteArrayList<Marker>()
    var camera: CameraUpdate? = null
    /**
     * Google Maps throws SecurityException here without location permission; this stub checks
     * none.
     */
    var isMyLocationEnabled = false
    private var onMarkerClickListener: OnMarkerClickListener? = null

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options.position, options.icon)
        markers.add(marker)
        return marker
    }

    fun clear() = markers.clear()

    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }
}

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
