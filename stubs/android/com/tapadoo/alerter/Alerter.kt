// Stand-in for the Alerter library (com.tapadoo.alerter), which the registries here do not serve:
// a coloured alert with icon, title, text and buttons laid over the activity's content; it hides
// itself after its duration and then calls the hide listener.
package com.tapadoo.alerter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat

fun interface OnHideAlertListener {
    fun onHide()
}

class Alerter private constructor(private val activity: Activity) {

    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var backgroundColorRes = android.R.color.darker_gray
    private var iconRes = 0
    private var duration = 3000L
    private val buttons = mutableListOf<Button>()
    private var onClickListener: View.OnClickListener? = null
    private var onHideListener: OnHideAlertListener? = null

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setBackgroundColorRes(@ColorRes colorRes: Int) = apply { backgroundColorRes = colorRes }

    fun setIcon(@DrawableRes iconRes: Int) = apply { this.iconRes = iconRes }

    fun setDuration(milliseconds: Long) = apply { duration = milliseconds }

    fun addButton(text: CharSequence, @StyleRes style: Int, onClick: View.OnClickListener) = apply {
        val button = Button(ContextThemeWrapper(activity, style), null, style)
        button.text = text
        button.setOnClickListener(onClick)
        buttons.add(button)
    }

    fun setOnClickListener(listener: View.OnClickListener) = apply { onClickListener = listener }

    fun setOnHideListener(listener: OnHideAlertListener) = apply { onHideListener = listener }

    fun show(): Alerter {
        activity.runOnUiThread {
            clearCurrent(activity)
            val alert = LinearLayout(activity)
            alert.tag = TAG
            alert.orientation = LinearLayout.VERTICAL
            alert.setPadding(32, 48, 32, 32)
            alert.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes))
            alert.isClickable = true
            alert.setOnClickListener(onClickListener)
            if (iconRes != 0) {
                val icon = ImageView(activity)
                icon.setImageResource(iconRes)
                alert.addView(icon, LinearLayout.LayoutParams(96, 96))
            }
            for (line in listOf(title, text)) {
                val view = TextView(activity)
                view.text = line
                view.setTextColor(ContextCompat.getColor(activity, android.R.color.white))
                alert.addView(view)
            }
            val row = LinearLayout(activity)
            buttons.forEach { row.addView(it) }
            alert.addView(row)
            // Appears at once, without the slide-in animation Alerter plays.
            content(activity).addView(
                alert,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            )
            Handler(Looper.getMainLooper()).postDelayed({
                if (alert.parent != null) {
                    (alert.parent as ViewGroup).removeView(alert)
                    onHideListener?.onHide()
                }
            }, duration)
        }
        return this
    }

    companion object {
        private const val TAG = "com.tapadoo.alerter"

        private fun content(activity: Activity): ViewGroup = activity.findViewById(android.R.id.content)

        @JvmStatic
        fun create(activity: Activity) = Alerter(activity)

        @JvmStatic
        fun clearCurrent(activity: Activity) {
            activity.runOnUiThread {
                val current = content(activity).findViewWithTag<View>(TAG)
                if (current != null) {
                    content(activity).removeView(current)
                }
            }
        }
    }
}
