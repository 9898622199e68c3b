/*
 * Stand-in for the identification backend, the server the SDK talks to for a token (these machines
 * have none): an in-memory store of identifications, each with its partner info, the documents to
 * capture with their steps, whether it ends in manual review, and the reviewer's decision. It
 * answers from the data it holds.
 */
package com.gallaza.idenfysdk.core.networking

import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfoDTO
import java.util.concurrent.ConcurrentHashMap

object IdentificationBackend {

    class Identification(
        val partnerInfo: PartnerInfoDTO,
        val documentSteps: Map<String, List<Step>>,
        val manualReview: Boolean = false,
        val expiresAtMillis: Long = Long.MAX_VALUE
    ) {
        @Volatile
        var reviewStatus: String? = null
    }

    private val identifications = ConcurrentHashMap<String, Identification>()

    fun register(token: String, identification: Identification) {
        identifications[token] = identification
    }

    private fun identification(token: String): Identification =
        identifications[token] ?: throw IllegalArgumentException("Unknown token")

    fun isExpired(token: String): Boolean = System.currentTimeMillis() >= identification(token).expiresAtMillis

    fun partnerInfo(token: String): PartnerInfoDTO = identification(token).partnerInfo

    fun documentTypes(token: String): List<String> = identification(token).documentSteps.keys.toList()

    fun documentSteps(token: String, documentType: String): List<Step> =
        identification(token).documentSteps[documentType] ?: throw IllegalArgumentException("Unknown document")

    /** Ends the capture; true when the identification now waits for a manual review. */
    fun finish(token: String): Boolean = identification(token).manualReview

    /** The reviewer's decision, or null while the review goes on. */
    fun reviewStatus(token: String): String? = identification(token).reviewStatus

    fun setReviewStatus(token: String, status: String) {
        identification(token).reviewStatus = status
    }
}
