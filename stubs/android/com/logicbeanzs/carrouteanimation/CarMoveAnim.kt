// Stand-in for the car route animation library (com.logicbeanzs.carrouteanimation), which the
// registries here do not serve: the straight-line position interpolator that marker animation uses.
package com.logicbeanzs.carrouteanimation

import com.google.android.gms.maps.model.LatLng

class CarMoveAnim {

    interface LatLngInterpolatorNew {
        fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

        /** Moves on a straight line, the short way round in longitude. */
        class LinearFixed : LatLngInterpolatorNew {
            override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
                val lat = (b.latitude - a.latitude) * fraction + a.latitude
                var lngDelta = b.longitude - a.longitude
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360
                }
                return LatLng(lat, lngDelta * fraction + a.longitude)
            }
        }
    }
}
