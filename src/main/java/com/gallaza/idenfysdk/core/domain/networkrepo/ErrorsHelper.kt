/*
 * Maps an error identifier to a localized message, and only the two constants have their own text.
 */
package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallazaSdk.R

/**
 * The SDK's error identifiers and the string resources of their messages.
 */
object ErrorsHelper {
    const val FACE_LIVENESSS_ERROR_IDENTIFIER = "FACE_LIVENESS_ERROR"
    const val LIVENESS_SDK_NOT_INTEGRATED = "LIVENESS_SDK_NOT_INTEGRATED"

    /**
     * Matching is exact, so any other identifier, including one that differs only in case, gets
     * the default message.
     */
    fun getErrorMessageFromIdentifier(context: Context, identifier: String): String =
        context.getString(
            when (identifier) {
                FACE_LIVENESSS_ERROR_IDENTIFIER -> R.string.gallaza_error_face_liveness
                LIVENESS_SDK_NOT_INTEGRATED -> R.string.gallaza_error_liveness_sdk_not_integrated
                else -> R.string.gallaza_error_default
            }
        )
}
