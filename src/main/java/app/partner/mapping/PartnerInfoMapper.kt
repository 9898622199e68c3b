/*
 * Turns a partner info response body into the PartnerInfo the SDK works with, in one call that
 * passes each field through by name. Three nullable fields get defaults, so the result never holds
 * null for them: a missing blacklist becomes an empty list, a missing residencePermitAndIdCard
 * becomes false, and a missing personalisation becomes Personalisation(false).
 */
package app.partner.mapping

import com.gallaza.idenfysdk.core.networking.models.responseBodies.IssuingCountryInPartnerInfo
import com.gallaza.idenfysdk.core.networking.models.responseBodies.IssuingCountryInPartnerInfo.IssuingCountryNotProvided
import com.gallaza.idenfysdk.core.networking.models.responseBodies.IssuingCountryInPartnerInfo.IssuingCountryProvided
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfoDTO
import com.gallaza.idenfysdk.core.networking.models.responseBodies.Personalisation

/**
 * Mapper class that converts [PartnerInfoDTO] into [PartnerInfo].
 */
object PartnerInfoMapper {

    /**
     * Converts [PartnerInfoDTO] into [PartnerInfo].
     *
     * @return new [PartnerInfo] instance.
     */
    fun toPartnerInfo(partnerInfoDTO: PartnerInfoDTO): PartnerInfo =
        PartnerInfo(
            canUpload = partnerInfoDTO.canUpload,
            issuingCountryInPartnerInfo = partnerInfoDTO.country.toIssuingCountry(),
            blacklist = partnerInfoDTO.countriesBlacklist ?: emptyList(),
            zoomLiveliness = partnerInfoDTO.zoomLiveliness,
            useZoomIdCheck = partnerInfoDTO.useZoomIdCheck,
            smartEnginesMobile = partnerInfoDTO.smartEnginesMobile,
            percentOfDocScanning = partnerInfoDTO.percentOfDocScanning,
            residencePermitAndIdCardEnabled = partnerInfoDTO.residencePermitAndIdCard ?: false,
            recordIdentification = partnerInfoDTO.recordIdentification,
            showDocumentSelection = partnerInfoDTO.isShowDocumentSelection,
            personalisation = partnerInfoDTO.personalisation ?: Personalisation(false),
            showReviewSuccessful = partnerInfoDTO.reviewSuccessful,
            showReviewFailed = partnerInfoDTO.reviewFailed,
            showInstruction = partnerInfoDTO.showInstruction
        )


    /**
     * Any non-null country code is wrapped as it comes, with no check of its form. Only null gives
     * IssuingCountryNotProvided, so a partner without a country is told apart from one that has
     * one.
     */
    private fun String?.toIssuingCountry(): IssuingCountryInPartnerInfo =
        this?.let { IssuingCountryProvided(countryCode = it) } ?: IssuingCountryNotProvided
}
