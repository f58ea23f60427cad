/*
 * One decoded sample: the packet counter, scaled column values, then temperature.
 */
package com.pelvilor.mulogger

class Frame {
    var counter: UInt = 0u
    val values= mutableListOf<Double>()
}
