/*
 * Moves a map marker between two positions while a ValueAnimator runs: on every frame the
 * animator's progress fraction goes with the start and end points to the interpolator, and the
 * marker is placed at the point it returns.
 */
package com.aj.mapcloud

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.logicbeanzs.carrouteanimation.CarMoveAnim

class CarMarkerAnimationListener(private val endPosition: LatLng, private val startPosition: LatLng, private val latLngInterpolator: CarMoveAnim.LatLngInterpolatorNew.LinearFixed, private val carMarker: Marker): ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val v = valueAnimator.animatedFraction
        val newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition)
        carMarker.position = newPosition
        // Centring the anchor keeps the middle of the icon, not its bottom edge, on the
        // interpolated point.
        carMarker.setAnchor(0.5f, 0.5f)
    }

}
