package app.common.extensions

import android.view.View
import android.view.ViewTreeObserver

/**
 * Runs the action once the view has its size: now if it is laid out, else after its next layout.
 */
fun runWhenLaidOut(view: View, action: () -> Unit) {
    if (view.isLaidOut && view.width > 0) {
        action()
        return
    }
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}
