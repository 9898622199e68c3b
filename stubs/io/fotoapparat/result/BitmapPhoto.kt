/*
 * Stand-in for Fotoapparat's photo result: a bitmap and the clockwise rotation, in degrees, that
 * makes it upright.
 */
package io.fotoapparat.result

import android.graphics.Bitmap

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)
