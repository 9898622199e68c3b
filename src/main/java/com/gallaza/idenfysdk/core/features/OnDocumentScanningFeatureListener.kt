package com.gallaza.idenfysdk.core.features

import android.graphics.Bitmap

/**
 * Implemented by the activity: what the document scanning feature reports.
 */
interface OnDocumentScanningFeatureListener {
    fun OnProvideDocScanningResults(bitmap: Bitmap)

    fun onDocScanningBackPressed(backPressed: Boolean)

    fun onDocScanningDismiss(dismiss: Boolean)
}
