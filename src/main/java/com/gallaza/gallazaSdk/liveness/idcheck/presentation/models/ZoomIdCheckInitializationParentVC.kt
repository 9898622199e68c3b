/*
 * Defines an internal enum with exactly two constants, DocumentsSelection and
 * IdentificationResults.
 */
package com.gallaza.gallazaSdk.liveness.idcheck.presentation.models

internal enum class ZoomIdCheckInitializationParentVC {
    DocumentsSelection,
    IdentificationResults
}
