package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/**
 * Hides the activity's action bar while a camera screen shows its own controls.
 */
class ActionBarHelper(private val activity: Activity?) {
    fun hideActionBar() {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }
}
