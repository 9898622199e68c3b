/*
 * Stand-in for Fotoapparat's selectors: each picks one value among those the camera supports,
 * or null when none fits.
 */
package io.fotoapparat.selector

import android.hardware.Camera

/**
 * Here selectors work on raw camera parameter strings, ints and arrays, whereas Fotoapparat's
 * selectors work on its own mode and range types.
 */
typealias Selector<T> = (Collection<T>) -> T?

private fun mode(value: String): Selector<String> = { supported -> value.takeIf { it in supported } }

fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> =
    { supported -> selectors.asSequence().mapNotNull { it(supported) }.firstOrNull() }

fun highestFps(): Selector<IntArray> = { ranges -> ranges.maxByOrNull { it[1] } }

fun highestSensorSensitivity(): Selector<Int> = { values -> values.maxOrNull() }

fun auto() = mode(Camera.Parameters.ANTIBANDING_AUTO)
fun hz50() = mode(Camera.Parameters.ANTIBANDING_50HZ)
fun hz60() = mode(Camera.Parameters.ANTIBANDING_60HZ)
fun none() = mode(Camera.Parameters.ANTIBANDING_OFF)

fun continuousFocusPicture() = mode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
fun continuousFocusVideo() = mode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
fun autoFocus() = mode(Camera.Parameters.FOCUS_MODE_AUTO)
fun fixed() = mode(Camera.Parameters.FOCUS_MODE_FIXED)
