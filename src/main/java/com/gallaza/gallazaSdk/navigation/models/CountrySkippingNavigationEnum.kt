/*
 * Defines an internal enum with exactly three constants for navigation choices.
 */
package com.gallaza.gallazaSdk.navigation.models

internal enum class CountrySkippingNavigationEnum {
    NavigateToDocumentSelection,
    NavigateToCountrySelection,
    CloseSDK
}
