/*
 * Shows the splash layout for 2000 ms and then opens MainActivity with every extra from the
 * launching intent. Each forwarded extra is converted to a string, so the receiving screen sees
 * text values only.
 */
package com.aj.mapcloud

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.aj.mapcloud.utils.Functions
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {
    // The timer thread is not a daemon. It fires once, 2000 ms after creation, and ends then or
    // when the screen is destroyed.
    private val t = Timer("SettingUp", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Functions.setFont(R.id.splashText, this, "R")

        t.schedule(object : TimerTask() {
            override fun run() {
                val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
                val bundle = intent.extras
                if (bundle != null) {
                    for (key in bundle.keySet()) {
                        val value = intent.extras?.get(key)
                        // String templates turn every value into text, so the integer 5 arrives as
                        // "5" and a null value arrives as "null".
                        mainIntent.putExtra("$key", "$value")
                        Log.e("SplashActivity", "Key: $key Value: $value")
                    }
                }
                startActivity(mainIntent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                t.cancel()
            }
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the screen goes away before 2000 ms have passed, this cancel drops the pending task,
        // so MainActivity is not opened.
        t.cancel()
    }
}
