/*
 * Checks SensorDataParser on the config shipped in assets and on a built config covering every
 * column width. frames registers one more listener, parses one packet and returns the counter and
 * values of each frame that listener received.
 */
package com.pelvilor.mulogger

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SensorDataParserTest {
    /**
     * Each call adds a listener that stays on the parser, so later calls on the same parser also
     * feed the lists of earlier ones.
     */
    private fun frames(parser: SensorDataParser, packet: ByteArray) =
        mutableListOf<Pair<UInt, List<Double>>>().also { rows ->
            parser.addOnSensorDataListener { _, frame -> rows.add(frame.counter to frame.values) }
            parser.parse(packet)
        }

    @Test
    fun shippedConfigGivesScaledFramesToEveryListener() {
        val parser = SensorDataParser(BleDevice(ApplicationProvider.getApplicationContext(), 0, 0, 0).config)
        val other = mutableListOf<Frame>()
        parser.addOnSensorDataListener { _, frame -> other.add(frame) }
        // The counter is read unsigned: -1 becomes 65535u; temperature 300 ends each row as 300.0.
        val rows = frames(parser, Sensor.packet(-1, 300, 1000, -1000, 0, 100, -100, 0, 1, 2, 3, 4, 5, 6))
        assertEquals(listOf(
            65535u to listOf(1.0, -1.0, 0.0, 1.0, -1.0, 0.0, 300.0),
            65535u to listOf(0.001, 0.002, 0.003, 0.04, 0.05, 0.06, 300.0)
        ), rows)
        // other got both frames too, so every listener gets every frame.
        assertEquals(2, other.size)
        // A 6-byte packet does not match this config's length and yields no frames.
        assertEquals(emptyList<Any>(), frames(parser, Sensor.packet(1, 300, 1000)))
    }

    @Test
    fun columnsOfOneToFourBytesSignedAndUnsigned() {
        val cols = listOf(1, 2, 3, 4).flatMap { listOf(ColConfig("s$it", it, true, 1.0), ColConfig("u$it", it, false, 1.0)) }
        val parser = SensorDataParser(BleDeviceConfig(listOf(FileConfig("f", 1, 10, cols))))
        val packet = byteArrayOf(5, 0, -1, -1, -2, -1, -2, -1, 1, 0, -1, 1, 0, -1, 1, 0, 0, -1, 1, 0, 0, -1, 2, 1)
        // 24 bytes: the eight columns take 2×(1+2+3+4)=20, and the counter and temperature take
        // the rest.
        assertEquals(packet.size, parser.getPacketLength())
        assertEquals(listOf(5u to listOf(-1.0, 255.0, -2.0, 65534.0, -65535.0, 16711681.0,
            -16777215.0, 4278190081.0, 258.0)), frames(parser, packet))
        // One extra byte makes the length wrong, and parse yields nothing.
        assertFalse(frames(parser, packet + 0).isNotEmpty())
    }
}
