/*
 * Runs under Robolectric and checks two things: that the splash screen starts MainActivity, which
 * then shows the sign-up button and hides the menu up button; and that a splash taken through
 * pause, stop and destroy has started no activity by the time the same wait ends.
 */
package com.aj.mapcloud

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensTheMapLoggedOut() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Thread.sleep(2500)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The intent the splash started is passed in, so MainActivity is built from what the
        // splash sent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.buttonOpenSignUp).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.menuUpButton).visibility)
    }

    @Test
    fun splashLeftEarlyOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        Thread.sleep(2500)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
