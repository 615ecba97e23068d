package com.aj.mapcloud.utils

import android.app.Dialog
import android.view.View

/**
 * Accepting the terms closes the popup and goes on with the action it guarded.
 */
class ShowTermsYesListener(private val dialog: Dialog, private val actionContinue: () -> Unit) : View.OnClickListener {

    override fun onClick(v: View) {
        // The popup is closed before the guarded action starts.
        dialog.dismiss()
        actionContinue()
    }
}
