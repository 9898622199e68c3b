package com.gallaza.gallazaSdk.SdkResponseModels

/**
 * An error as the SDK reports it: its identifier and the message shown to the user.
 */
data class GallazaErrorResponse(val identifier: String, val message: String)

/**
 * An error to show; a recoverable one keeps the flow open, and the delay is how long to wait, in
 * milliseconds, before it is shown.
 */
data class GallazaError(val errorResponse: GallazaErrorResponse, val recoverable: Boolean, val delayMillis: Int)
