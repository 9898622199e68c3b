package verification.sdk.core.logging

import android.util.Log

/**
 * Logs the camera session's events for the identification of a token.
 */
class SessionLogger {
    fun log(tag: String, event: String, token: String) {
        Log.d(tag, "$event [$token]")
    }
}
