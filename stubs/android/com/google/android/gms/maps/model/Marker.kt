// Stand-in for the Google Maps model classes (com.google.android.gms.maps.model), which cannot run
// without Google Play services.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Coordinates are kept exactly as given, while the Maps library's LatLng clamps latitude to ±90
 * and wraps longitude to ±180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
    var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }
}

class Marker(private val map: GoogleMap, var position: LatLng, val icon: BitmapDescriptor?) {
    var tag: Any? = null
    var anchorU = 0.5f
    var anchorV = 1f

    fun setAnchor(u: Float, v: Float) {
        anchorU = u
        anchorV = v
    }

    fun remove() {
        map.markers.remove(this)
    }
}
