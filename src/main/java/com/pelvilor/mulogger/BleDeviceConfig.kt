package com.pelvilor.mulogger

import kotlinx.serialization.Serializable

/**
 * The packet layout of a sensor: its files in the order their columns stand in a packet.
 */
@Serializable
data class BleDeviceConfig(
    val files: List<FileConfig>
)
