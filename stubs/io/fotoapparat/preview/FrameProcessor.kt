/*
 * Stand-in for Fotoapparat's preview frame types: a frame is one NV21 preview image.
 */
package io.fotoapparat.preview

class Frame(val width: Int, val height: Int, val image: ByteArray, val rotation: Int)

fun interface FrameProcessor {
    fun process(frame: Frame)
}
