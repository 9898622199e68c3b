package app.common.ui.helpers

import android.view.View
import android.view.ViewGroup

/**
 * Fades a view, or a whole layout when no view is given, in from transparent.
 */
object AnimationHelper {
    private const val FADE_IN_MILLIS = 300L

    fun fadeIn(view: View?, layout: ViewGroup?) {
        val target: View = view ?: layout ?: return
        target.alpha = 0f
        target.animate().alpha(1f).setDuration(FADE_IN_MILLIS).start()
    }
}
