/*
 * Declining the terms just dismisses the dialog, without continuing.
 */
package com.aj.mapcloud.utils

import android.app.Dialog
import android.view.View

class ShowTermsNoListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
