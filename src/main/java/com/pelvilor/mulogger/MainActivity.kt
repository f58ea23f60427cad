/*
 * Owns the app's Bluetooth state and hands it to BleScanAppContent, which draws the screen and
 * drives scanning and connecting. Scan results land in scanDevices, a snapshot list the screen
 * recomposes from; the connected BleDevice objects and their CsvLogs are kept here so they can be
 * stopped later. The three selected properties hold the setting pairs the menus edit, and
 * reconnect is the flag BleReconnectRunnable checks before it connects a dropped sensor again.
 */
package com.pelvilor.mulogger

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelvilor.mulogger.ui.theme.MuLoggerTheme
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the scan, the connected sensors and their logs; BleScanAppContent draws the screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Equality is by name and address, which the scan test relies on when it compares lists of
     * these.
     */
    data class CheckboxItem(val name: String, val address: String)

    val scanDevices = mutableStateListOf<CheckboxItem>()
    /**
     * Lazy and nullable: null when the system has no BluetoothManager.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy { getSystemService(BluetoothManager::class.java)?.adapter }
    /**
     * A getter rather than a stored value, since the adapter can return no LE scanner while
     * Bluetooth is off.
     */
    val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner
    val bleCallback = BleCallback(this)
    /**
     * Main-looper handler, so the scan-stop post runs on the UI thread and tests advance it by
     * idling the main looper.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * False until set elsewhere; BleReconnectRunnable connects again only while it is true.
     */
    var reconnect = false

    // One log per device address and file index, opened and closed on the GATT thread as well as
    // the UI thread.
    val logs = ConcurrentHashMap<Pair<String, Int>, CsvLog>()
    val bleDevices = mutableListOf<BleDevice>()

    // Each choice is the value sent to the sensor and its label.
    var selectedAccRange by mutableStateOf(ACC_RANGES[0])
    var selectedGyroRange by mutableStateOf(GYRO_RANGES[0])
    var selectedSamplingRate by mutableStateOf(SAMPLING_RATES[0])

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each remember keeps its state across recompositions; the permission launcher's result is
        // ignored, so after granting, the user taps スキャン again to scan.
        setContent {
            MuLoggerTheme {
                Scaffold { padding ->
                    BleScanAppContent(
                        this,
                        this,
                        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {},
                        scanDevices,
                        remember { mutableStateListOf() },
                        remember { mutableStateOf("スキャン") },
                        remember { mutableStateOf(false) },
                        remember { mutableStateOf(false) },
                        remember { mutableStateOf(false) },
                        remember { mutableStateOf(0u) }
                    )(padding)
                }
            }
        }
    }

    /**
     * Scans for SCAN_PERIOD ms, then stops and calls onFinished.
     */
    @SuppressLint("MissingPermission")
    fun startScan(onFinished: () -> Unit) {
        // startScan and stopScan get the same callback object, which is how the scanner knows
        // which scan to stop.
        scanner?.startScan(bleCallback)
        // With no scanner nothing is scanned, yet onFinished still runs after SCAN_PERIOD.
        handler.postDelayed({
            scanner?.stopScan(bleCallback)
            onFinished()
        }, SCAN_PERIOD)
    }

    companion object {
        /**
         * Milliseconds of main-looper time.
         */
        const val SCAN_PERIOD = 5_000L
        val ACC_RANGES = listOf(0 to "±2G", 1 to "±4G", 2 to "±8G", 3 to "±16G")
        val GYRO_RANGES = listOf(0 to "±250dps", 1 to "±500dps", 2 to "±1000dps", 3 to "±2000dps")
        /**
         * The first of each pair is the byte sent, not a position: 50Hz is sent as 2 though listed
         * last, so reordering entries changes what the sensor receives.
         */
        val SAMPLING_RATES = listOf(0 to "100Hz", 1 to "200Hz", 2 to "50Hz")
    }
}
