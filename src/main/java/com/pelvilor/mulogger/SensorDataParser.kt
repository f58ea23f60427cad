/*
 * Decodes fixed-length little-endian packets into Frames and passes each to the registered
 * listeners. The constructor adds frame count times column byte widths for every file config onto
 * a 4-byte base, and parse ignores any array not exactly that long. Each packet yields one Frame
 * per frame slot, tagged with its file's index, and all of them share the packet counter and
 * trailing temperature.
 */
package com.pelvilor.mulogger

import java.nio.ByteBuffer
import java.nio.ByteOrder

class SensorDataParser(val config: BleDeviceConfig) {
    // 2-byte counter + 2-byte temperature, plus the sensor columns of every frame
    private var packetLength = 4
    fun getPacketLength(): Int {
        return packetLength
    }

    init {
        config.files.forEach {
            var colsum = 0
            it.cols.forEach {
                colsum += it.length
            }
            // Example: frame 2 with column lengths 2 and 3 adds 10 bytes, so packetLength becomes
            // 14.
            packetLength += it.frame * colsum
        }

    }

    private  val onSensorDataListeners = mutableListOf<(Int,Frame) -> Unit>()
    public fun addOnSensorDataListener(listener:(Int,Frame) -> Unit){
        this.onSensorDataListeners.add(listener)
    }
    /**
     * Synchronized on this parser, so packets decode one at a time. dataIndex advances from byte 2
     * in config order, which must match the packet layout.
     */
    @Synchronized
    fun parse(data : ByteArray){
        if(packetLength != data.size){
            return
        }
        val counter = byteToLong(data.copyOfRange(0,2),false).toUInt()
        // Temperature comes from the last two bytes, unsigned and unscaled, and is appended after
        // every frame's columns.
        val temperature = byteToLong(data.copyOfRange(data.size-2,data.size),false).toDouble()
        var dataIndex = 2

        config.files.forEachIndexed { index, fileConfig ->
            for (i in 0 until fileConfig.frame) {
                    val frame = Frame()
                    frame.counter = counter
                    fileConfig.cols.forEach {
                        val longValue = byteToLong(data.copyOfRange(dataIndex, dataIndex+it.length), it.isSigned)
                        frame.values.add(longValue * it.coefficient)
                        dataIndex += it.length
                    }
                    frame.values.add(temperature)
                    onSensorDataListeners.forEach {
                        it.invoke(index,frame)
                    }
                }

        }
    }

    // Little-endian decoding of 1 to 4 bytes
    private fun byteToLong(byteData : ByteArray , signed : Boolean):Long{
        return when(byteData.size){
            2->{
                if(signed){
                    ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).short.toLong()
                }else{
                    ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).short.toLong() and 0xFFFF
                }
            }
            3->{
                // The signed case sign-extends from the top byte; the unsigned case masks it to
                // 0-255 before shifting.
                val high = if(signed) byteData[2].toInt() shl 16 else(0xFF and byteData[2].toInt())shl 16
                (high or ((0xFF and byteData[1].toInt())shl 8) or (0xFF and byteData[0].toInt())).toLong()
            }
            4->{
                if(signed){
                    ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).int.toLong()
                }else{
                    ByteBuffer.wrap(byteData).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFF
                }
            }
            else->{
                // Any other length, including 1, decodes only the first byte.
                if(signed) byteData[0].toLong()
                else byteData[0].toLong() and 0xFF
            }
        }

    }

}
