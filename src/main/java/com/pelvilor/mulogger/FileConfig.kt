/*
 * Serializable settings for one group: frames per packet, interval, and columns.
 */
package com.pelvilor.mulogger

import kotlinx.serialization.Serializable

@Serializable
data class FileConfig(
    val name  : String,
    val  frame: Int,
    val  interval: Int ,
    val  cols:List<ColConfig>
)
