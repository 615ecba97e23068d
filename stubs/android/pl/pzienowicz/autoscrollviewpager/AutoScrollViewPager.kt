// Stand-in for AutoScrollViewPager (pl.pzienowicz.autoscrollviewpager), which the registries here
// do not serve: a ViewPager whose border mode lets the parent take a swipe past the first or last
// page. The app never starts auto scrolling, so only the settings it makes are kept.
package pl.pzienowicz.autoscrollviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    enum class SlideBorderMode { NONE, CYCLE, TO_PARENT }

    private var borderAnimation = true
    private var slideBorderMode = SlideBorderMode.NONE
    private var cycle = false

    fun setBorderAnimation(borderAnimation: Boolean) {
        this.borderAnimation = borderAnimation
    }

    fun setSlideBorderMode(mode: SlideBorderMode) {
        slideBorderMode = mode
    }

    fun setCycle(cycle: Boolean) {
        this.cycle = cycle
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val pages = adapter?.count ?: 0
        val atBorder = currentItem == 0 || currentItem == pages - 1
        if (slideBorderMode == SlideBorderMode.TO_PARENT && atBorder && !cycle) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
