/*
 * Launches the app under Robolectric from SplashActivity to MainActivity, then writes a PNG of the
 * main window to target/mapcloud-main.png. Native graphics mode lets the drawing produce real
 * pixels.
 */
package com.aj.mapcloud

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): runs the app under Robolectric from its launcher, SplashActivity, to
 * MainActivity, and saves a screenshot of the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits 2.5 seconds of real time before taking the intent the splash started.
        Thread.sleep(2500)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // The window has a size only after layout, and the bitmap needs non-zero dimensions.
        Harness.until("the main screen") { main.window.decorView.width > 0 }
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/mapcloud-main.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MapCloud is running; its main screen is in $file")
    }
}
