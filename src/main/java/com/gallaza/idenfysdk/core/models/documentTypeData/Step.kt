package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * The photos an identification takes: the document's sides, then the face.
 */
enum class Step {
    FRONT,
    BACK,
    FACE
}
