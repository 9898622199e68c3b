package com.gallaza.idenfysdk.core.logging

import android.util.Log

/**
 * Writes the SDK's lifecycle and camera session events to the Android log.
 */
object LoggingHelper {
    private const val TAG = "GallazaSdk"

    fun LogLifecycleInfo(event: String) {
        Log.i(TAG, event)
    }

    fun logCameraSessionEvents(event: String) {
        Log.d(TAG, event)
    }

    fun onDestroyView(screen: String) {
        Log.i(TAG, "onDestroyView $screen")
    }
}
