package com.gallaza.idenfysdk.core.common.presentation.models

/**
 * The instruction a camera step shows.
 */
enum class InstructionEnum {
    DOCUMENT,
    PASSPORT,
    FACE
}
