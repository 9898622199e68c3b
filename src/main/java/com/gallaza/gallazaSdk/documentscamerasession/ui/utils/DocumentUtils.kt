package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

/**
 * The document frame of a step: its height to width ratio, and the share of the preview's width
 * it takes.
 */
data class DocumentUtils(val frameRatio: Float, val frameWidthPart: Float = 0.9f)
