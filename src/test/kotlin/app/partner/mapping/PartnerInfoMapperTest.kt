/*
 * Unit tests of PartnerInfoMapper.toPartnerInfo, which turns the backend's PartnerInfoDTO into the
 * SDK's partner info. Each test builds a DTO through dto(), varying only country and blacklist,
 * and checks either the carried-over values or the defaults that stand in for nulls.
 */
package app.partner.mapping

import com.gallaza.idenfysdk.core.networking.models.responseBodies.IssuingCountryInPartnerInfo
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfoDTO
import com.gallaza.idenfysdk.core.networking.models.responseBodies.Personalisation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerInfoMapperTest {

    /**
     * Every other field is fixed, with residencePermitAndIdCard and personalisation null, so the
     * second test also covers how those nulls map: to false and to Personalisation(false).
     */
    private fun dto(country: String?, blacklist: List<String>?) = PartnerInfoDTO(
        canUpload = true, country = country, countriesBlacklist = blacklist, zoomLiveliness = true,
        useZoomIdCheck = false, smartEnginesMobile = true, percentOfDocScanning = 40,
        residencePermitAndIdCard = null, recordIdentification = true, isShowDocumentSelection = false,
        personalisation = null, reviewSuccessful = true, reviewFailed = false, showInstruction = true
    )

    @Test
    fun countryGivenIsProvidedAndFlagsCarryOver() {
        // A present country becomes IssuingCountryProvided holding the same code, and the
        // blacklist and flags pass through unchanged.
        val info = PartnerInfoMapper.toPartnerInfo(dto("LT", listOf("RU")))

        assertEquals(IssuingCountryInPartnerInfo.IssuingCountryProvided("LT"), info.issuingCountryInPartnerInfo)
        assertEquals(listOf("RU"), info.blacklist)
        assertTrue(info.canUpload)
        assertTrue(info.recordIdentification)
        assertEquals(40, info.percentOfDocScanning)
    }

    @Test
    fun missingCountryBlacklistAndOptionalsGetDefaults() {
        val info = PartnerInfoMapper.toPartnerInfo(dto(null, null))

        assertEquals(IssuingCountryInPartnerInfo.IssuingCountryNotProvided, info.issuingCountryInPartnerInfo)
        assertEquals(emptyList<String>(), info.blacklist)
        assertEquals(false, info.residencePermitAndIdCardEnabled)
        assertEquals(Personalisation(false), info.personalisation)
    }
}
