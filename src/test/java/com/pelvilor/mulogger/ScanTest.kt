/*
 * Checks the scan half of the screen under Robolectric: the first layout, the permission request,
 * the timed scan and its device list, the ticking that switches the button between スキャン and 接続,
 * and scan failures. scans reads the callbacks registered with the shadow scanner, which show
 * whether a scan is running; idling the main looper by SCAN_PERIOD ends the scan.
 */
package com.pelvilor.mulogger

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val adapter get() = compose.activity.bluetoothAdapter!!
    /**
     * Read afresh each time, since the set changes as scans start and stop.
     */
    private val scans get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun startScan() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(compose.activity.application).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        compose.onNodeWithText("スキャン").performClick()
    }

    @Test
    fun opensWithDeviceListMenusButtonAndCounter() {
        listOf("デバイス選択（複数選択可）", "±2G", "±250dps", "100Hz", "スキャン", "カウンター　0")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun tapWithoutPermissionsOnlyRequestsThem() {
        shadowOf(adapter).setEnabled(true)
        compose.onNodeWithText("スキャン").performClick()
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        assertEquals(emptySet<Any>(), scans)
        startScan()
        assertEquals(setOf(compose.activity.bleCallback), scans)
    }

    @Test
    fun scanListsEachNamedSensorOnceUntilThePeriodEnds() {
        startScan()
        // The button reads スキャン中... and stays disabled for the whole scan.
        compose.onNodeWithText("スキャン中...").assertIsNotEnabled()
        val sensor = Sensor(adapter, "MU-1", "00:11:22:33:44:55")
        sensor.advertise()
        // A second advertisement from the same device adds no second row.
        sensor.advertise()
        // A device with no name in its advertisement is not listed.
        Sensor(adapter, null, "00:11:22:33:44:66").advertise()
        assertEquals(listOf(MainActivity.CheckboxItem("MU-1", "00:11:22:33:44:55")), compose.activity.scanDevices)
        compose.onNodeWithText("MU-1 (00:11:22:33:44:55)").assertIsDisplayed()
        // After SCAN_PERIOD the scan is stopped and its callback unregistered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD))
        compose.onNodeWithText("スキャン").assertIsEnabled()
        assertEquals(emptySet<Any>(), scans)
    }

    @Test
    fun tickingByRowOrCheckboxSwitchesTheButton() {
        startScan()
        Sensor(adapter, "MU-1", "00:11:22:33:44:01").advertise()
        Sensor(adapter, "MU-2", "00:11:22:33:44:02").advertise()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD))
        compose.onNodeWithText("MU-1 (00:11:22:33:44:01)").performClick()
        compose.onNodeWithText("接続").assertIsEnabled()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("MU-1 (00:11:22:33:44:01)").performClick()
        compose.onNodeWithText("接続").assertIsEnabled()
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("スキャン").assertIsEnabled()
    }

    @Test
    fun scanFailureShowsToast() {
        startScan()
        // Error code 2 reaches the toast unchanged.
        scans.forEach { it.onScanFailed(2) }
        assertEquals("Scan failed: 2", ShadowToast.getTextOfLatestToast())
    }
}
