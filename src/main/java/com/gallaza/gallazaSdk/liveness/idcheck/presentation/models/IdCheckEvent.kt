package com.gallaza.gallazaSdk.liveness.idcheck.presentation.models

/**
 * What the ID check asks its screen to show.
 */
enum class IdCheckEvent {
    ShowLoading,
    HideLoading
}
