package sdk.core.impl.liveness.state

/**
 * What the face camera screens show of the liveness check.
 */
sealed class LivenessUiState

/** Nothing to show: no check runs, or its outcome was handled. */
data class LivenessIdle(val checking: Boolean, val message: String?, val finished: Boolean) : LivenessUiState()

object LivenessSuccess : LivenessUiState()

object LivenessError : LivenessUiState()

/** The check needs another photo; the message tells the user how to take it. */
class LivenessRetry(private val message: String) : LivenessUiState() {
    fun message(): String = message
}
