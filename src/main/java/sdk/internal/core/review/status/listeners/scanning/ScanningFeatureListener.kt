package sdk.internal.core.review.status.listeners.scanning

/**
 * Implemented by the activity: the scanning feature asks it to switch to another screen.
 */
interface ScanningFeatureListener {
    fun fragmentShouldBeSwitched()
}
