/*
 * Runs MainActivity under Robolectric with Sensor objects answering on the Bluetooth shadows, and
 * goes through the screen as a user would. The connect helper enables the adapter, grants
 * permissions, scans, ticks every listed row and taps 接続. The tests then drive packets, drops and
 * the 終了 button, and check the settings bytes the sensors got, the counters shown, the CSV files
 * in filesDir, toasts and reconnection.
 */
package com.pelvilor.mulogger

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    /**
     * Robolectric provides an adapter, so the !! holds here.
     */
    private val adapter get() = activity.bluetoothAdapter!!

    /** Scans the sensors, ticks them and taps "接続". */
    private fun connect(vararg sensors: Sensor) {
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Advertisements reach only running scans, so this tap must come before advertise.
        compose.onNodeWithText("スキャン").performClick()
        sensors.forEach { it.advertise() }
        // Rows are labeled "name (address)", and tapping one ticks it.
        activity.scanDevices.forEach { compose.onNodeWithText("${it.name} (${it.address})").performClick() }
        compose.onNodeWithText("接続").performClick()
    }

    /**
     * CsvLog names the file after the address without colons plus "_imu", e.g.
     * 001122334401_imu.csv.
     */
    private fun csv(sensor: Sensor) =
        activity.filesDir.resolve(sensor.device.address.replace(":", "") + "_imu.csv").readLines()

    /**
     * Advances the main looper's clock, which runs delayed handler posts such as reconnect
     * attempts.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun sensorsGetThePickedSettingsAndLogTheirPackets() {
        val a = Sensor(adapter, "MU-A", "00:11:22:33:44:01")
        val b = Sensor(adapter, "MU-B", "00:11:22:33:44:02")
        // Each pair opens a menu by tapping its current label and then picks the new one.
        listOf("±2G" to "±16G", "±250dps" to "±500dps", "100Hz" to "50Hz").forEach {
            compose.onNodeWithText(it.first).performClick()
            compose.onNodeWithText(it.second).performClick()
        }
        connect(a, b)
        // While connected the pick is ignored, so ±16G is still shown.
        compose.onNodeWithText("±16G").performClick()
        compose.onNodeWithText("±2G").performClick()
        compose.onNodeWithText("±16G").assertIsDisplayed()
        // ±16G, ±500dps and 50Hz arrive as bytes 3, 1, 2 on both sensors.
        assertArrayEquals(byteArrayOf(3, 1, 2), a.settingsReceived)
        assertArrayEquals(byteArrayOf(3, 1, 2), b.settingsReceived)
        // 28 bytes: counter, twelve values, temperature; the CSV below shows them logged as two
        // rows of six, both with counter 7.
        a.send(Sensor.packet(7, 25, 1000, -2000, 0, 100, -100, 0, 1, 2, 3, 4, 5, 6))
        compose.onNodeWithText("カウンター　7").assertIsDisplayed()
        b.send(Sensor.packet(8, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        compose.onNodeWithText("カウンター　8").assertIsDisplayed()

        // 終了 disconnects, closes the logs and clears the lists, so the CSV files can be read
        // complete.
        compose.onNodeWithText("終了").performClick()
        compose.onNodeWithText("スキャン").assertIsDisplayed()
        assertFalse(a.connected || b.connected)
        assertTrue(activity.logs.isEmpty() && activity.bleDevices.isEmpty() && activity.scanDevices.isEmpty())
        // First row: acc scaled by 0.001 and gyro by 0.01, so 1000 becomes 1.0 and -100 becomes
        // -1.0; second row: 3 becomes 0.003 and 4 becomes 0.04.
        assertEquals(listOf(
            "counter,acc_x,acc_y,acc_z,gyro_x,gyro_y,gyro_z,temperature",
            "7,1.0,-2.0,0.0,1.0,-1.0,0.0,25.0",
            "7,0.001,0.002,0.003,0.04,0.05,0.06,25.0"
        ), csv(a))
        // Header plus two rows.
        assertEquals(3, csv(b).size)
    }

    @Test
    fun packetOfAnotherLengthShowsToast() {
        val a = Sensor(adapter, "MU-A", "00:11:22:33:44:01")
        connect(a)
        // A 10-byte packet against the expected 28 raises WRONG_PACKET_LENGTH, shown as this
        // toast.
        a.send(Sensor.packet(1, 25, 1, 2, 3))
        assertEquals("BLEデバイス設定とパケット長が異なります", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun malformedAddressShowsErrorWhileTheOtherSensorConnects() {
        val a = Sensor(adapter, "MU-A", "00:11:22:33:44:01")
        // The invalid address gets the 接続エラー toast for that row only; the valid sensor still
        // connects and the button turns to 終了.
        activity.scanDevices.add(MainActivity.CheckboxItem("MU-X", "00:11:22:33:44:zz"))
        connect(a)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("接続エラー: "))
        assertTrue(a.connected)
        compose.onNodeWithText("終了").assertIsDisplayed()
    }

    @Test
    fun unexpectedDisconnectReconnectsUntilStopped() {
        val a = Sensor(adapter, "MU-A", "00:11:22:33:44:01")
        connect(a)
        // The drop closes and removes the log; nothing was sent, so the file holds only its
        // header.
        a.drop()
        assertTrue(activity.logs.isEmpty())
        assertEquals(1, csv(a).size)
        // Within 1 s of looper time the app connects again on its own.
        idle(1_000)
        assertTrue(a.connected)
        a.send(Sensor.packet(3, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        // Closing flushes the buffered writer; the reconnect appended to the same file, so it has
        // one header and two rows.
        activity.logs.values.single().close()
        assertEquals(3, csv(a).size)

        a.drop()
        // Once 終了 turns reconnecting off, the posted reconnect does nothing.
        compose.onNodeWithText("終了").performClick()
        idle(1_000)
        assertFalse(a.connected)
    }
}
