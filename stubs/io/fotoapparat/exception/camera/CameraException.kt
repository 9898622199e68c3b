/*
 * Stand-in for Fotoapparat's camera error.
 */
package io.fotoapparat.exception.camera

class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
