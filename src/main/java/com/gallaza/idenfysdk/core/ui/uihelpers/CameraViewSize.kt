package com.gallaza.idenfysdk.core.ui.uihelpers

/**
 * The size, in pixels, of the camera preview on screen.
 */
data class CameraViewSize(val width: Int, val height: Int)
