package com.gallaza.idenfysdk.core.networking.models.responseBodies

/**
 * The partner's settings as the backend sends them.
 */
data class PartnerInfoDTO(
    val canUpload: Boolean,
    val country: String?,
    val countriesBlacklist: List<String>?,
    val zoomLiveliness: Boolean,
    val useZoomIdCheck: Boolean,
    val smartEnginesMobile: Boolean,
    val percentOfDocScanning: Int,
    val residencePermitAndIdCard: Boolean?,
    val recordIdentification: Boolean,
    val isShowDocumentSelection: Boolean,
    val personalisation: Personalisation?,
    val reviewSuccessful: Boolean,
    val reviewFailed: Boolean,
    val showInstruction: Boolean
)

/**
 * The partner's settings as the SDK uses them.
 */
data class PartnerInfo(
    val canUpload: Boolean,
    val issuingCountryInPartnerInfo: IssuingCountryInPartnerInfo,
    val blacklist: List<String>,
    val zoomLiveliness: Boolean,
    val useZoomIdCheck: Boolean,
    val smartEnginesMobile: Boolean,
    val percentOfDocScanning: Int,
    val residencePermitAndIdCardEnabled: Boolean,
    val recordIdentification: Boolean,
    val showDocumentSelection: Boolean,
    val personalisation: Personalisation,
    val showReviewSuccessful: Boolean,
    val showReviewFailed: Boolean,
    val showInstruction: Boolean
)

/**
 * Whether the partner fixed the document's issuing country.
 */
sealed class IssuingCountryInPartnerInfo {
    data class IssuingCountryProvided(val countryCode: String) : IssuingCountryInPartnerInfo()

    object IssuingCountryNotProvided : IssuingCountryInPartnerInfo()
}

/**
 * Whether the partner's own look is applied.
 */
data class Personalisation(val enabled: Boolean)
