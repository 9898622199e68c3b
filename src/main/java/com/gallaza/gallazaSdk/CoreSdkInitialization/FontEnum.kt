package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.graphics.Typeface

/**
 * The platform typefaces the SDK falls back to when the host gives no custom font.
 */
enum class FontEnum(val typeface: Typeface) {
    DEFAULT_BOLD(Typeface.DEFAULT_BOLD)
}
