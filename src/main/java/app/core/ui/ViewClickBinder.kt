package app.core.ui

import android.view.View

/**
 * Binds a click action to a view.
 */
object ViewClickBinder {
    fun bind(view: View, action: () -> Unit) {
        view.setOnClickListener { action() }
    }
}
