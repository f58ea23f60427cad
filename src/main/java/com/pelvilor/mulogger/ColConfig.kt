package com.pelvilor.mulogger

import kotlinx.serialization.Serializable

/**
 * One packet column: length is its size in bytes (1 to 4), coefficient scales the raw value.
 */
@Serializable
data class ColConfig(
    val name: String,
    val length: Int,
    val isSigned: Boolean,
    val coefficient: Double
)
