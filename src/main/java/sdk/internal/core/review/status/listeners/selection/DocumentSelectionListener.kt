package sdk.internal.core.review.status.listeners.selection

/**
 * Implemented by the activity: the document selection asks it to go back.
 */
interface DocumentSelectionListener {
    fun onBackNavigationRequested(backPressedResult: Boolean)
}
