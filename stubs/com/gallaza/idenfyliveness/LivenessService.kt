/*
 * Stand-in for the liveness module, which a host app integrates beside the SDK (it is not served
 * by the registries). A host initializes it for its application; it then judges a face photo from
 * the photo itself: a photo with no contrast is no live face, a dark one is taken again, any other
 * passes.
 */
package com.gallaza.idenfyliveness

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.util.Collections
import java.util.WeakHashMap

object LivenessService {

    enum class Answer { LIVE, NOT_LIVE, RETRY }

    private val applications = Collections.newSetFromMap(WeakHashMap<Context, Boolean>())

    fun initialize(context: Context) {
        applications.add(context.applicationContext)
    }

    fun isInitialized(context: Context): Boolean = context.applicationContext in applications

    fun check(photo: Bitmap): Answer {
        val step = maxOf(1, minOf(photo.width, photo.height) / 32)
        var count = 0
        var sum = 0.0
        var sumOfSquares = 0.0
        for (y in 0 until photo.height step step) {
            for (x in 0 until photo.width step step) {
                val pixel = photo.getPixel(x, y)
                val luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)
                sum += luminance
                sumOfSquares += luminance * luminance
                count++
            }
        }
        val mean = sum / count
        val variance = sumOfSquares / count - mean * mean
        return when {
            variance < MIN_VARIANCE -> Answer.NOT_LIVE
            mean < MIN_BRIGHTNESS -> Answer.RETRY
            else -> Answer.LIVE
        }
    }

    private const val MIN_VARIANCE = 25.0
    private const val MIN_BRIGHTNESS = 40.0
}
