/*
 * Builds a Compose screen for picking BLE devices from a scanned list, choosing three sensor
 * settings from dropdowns, and driving a scan, connect and stop cycle from one button. The
 * button's label in buttonLabel acts as the state: "スキャン" checks permissions and starts a scan,
 * "スキャン中..." disables the button, "接続" opens connections, and "終了" tears everything down. Each
 * connected BleDevice sends its sensor data to CsvLog objects in activity.logs, keyed by device
 * address and file index. The caller owns every list and MutableState, so each write here
 * recomposes the screen.
 */
package com.pelvilor.mulogger

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Holds the activity, the permission launcher and the caller's state holders; invoke only reads
 * and writes them and creates none of its own.
 */
internal class BleScanAppContent(
    private val context: Context,
    private val activity: MainActivity,
    private val requestPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scanDevices: SnapshotStateList<MainActivity.CheckboxItem>,
    private val selectedDevices: SnapshotStateList<MainActivity.CheckboxItem>,
    private val buttonLabel: MutableState<String>,
    private val expandedAccRange: MutableState<Boolean>,
    private val expandedGyroRange: MutableState<Boolean>,
    private val expandedSamplingRate: MutableState<Boolean>,
    private val counter: MutableState<UInt>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("デバイス選択（複数選択可）")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .border(1.dp, Color.DarkGray) // 枠線
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Draws one row per scanned device. The row click and the checkbox run the same
                // toggle. Selecting the first device sets the label to "接続", and removing the last
                // one sets it back to "スキャン".
                scanDevices.forEach {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Once the label is "終了", selection is locked. The devices that
                                // were connected therefore stay in selectedDevices until "終了"
                                // clears them.
                                if (buttonLabel.value != "終了") {
                                    if (selectedDevices.contains(it)) {
                                        selectedDevices.remove(it)
                                        if (selectedDevices.isEmpty()) buttonLabel.value = "スキャン"
                                    } else {
                                        selectedDevices.add(it)
                                        buttonLabel.value = "接続"
                                    }
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = selectedDevices.contains(it),
                            onCheckedChange = { _ ->
                                if (buttonLabel.value != "終了") {
                                    if (selectedDevices.contains(it)) {
                                        selectedDevices.remove(it)
                                        if (selectedDevices.isEmpty()) buttonLabel.value = "スキャン"
                                    } else {
                                        selectedDevices.add(it)
                                        buttonLabel.value = "接続"
                                    }
                                }
                            }
                        )
                        // The address shown here is the key later passed to getRemoteDevice and
                        // used for activity.logs.
                        Text("${it.name} (${it.address})")
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Each dropdown flips its own expanded flag on tap. Its items come from
            // BleScanAccRangeMenu, which also receives the button label.
            ExposedDropdownMenuBox(
                expanded = expandedAccRange.value,
                onExpandedChange = { expandedAccRange.value = !expandedAccRange.value },
                modifier = Modifier.fillMaxWidth()
            ) {
                BleScanAccRangeMenu(activity, expandedAccRange, buttonLabel)
            }

            Spacer(Modifier.height(16.dp))

            ExposedDropdownMenuBox(
                expanded = expandedGyroRange.value,
                onExpandedChange = { expandedGyroRange.value = !expandedGyroRange.value },
                modifier = Modifier.fillMaxWidth()
            ) {
                BleScanGyroRangeMenu(activity, expandedGyroRange, buttonLabel)
            }

            Spacer(Modifier.height(16.dp))

            ExposedDropdownMenuBox(
                expanded = expandedSamplingRate.value,
                onExpandedChange = { expandedSamplingRate.value = !expandedSamplingRate.value },
                modifier = Modifier.fillMaxWidth()
            ) {
                BleScanSamplingRateMenu(activity, expandedSamplingRate, buttonLabel)
            }

            Spacer(Modifier.height(16.dp))

            // Only three labels have branches. The button is disabled while the label is
            // "スキャン中...", so no click arrives in that state.
            Button(
                onClick = {
                    when (buttonLabel.value) {
                        "スキャン" -> {

                            // From Android 12 (S) on, scanning and connecting need the runtime
                            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions. Older versions use
                            // the legacy Bluetooth permissions plus fine location for scan
                            // results.
                            val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                listOf(
                                    android.Manifest.permission.BLUETOOTH_SCAN,
                                    android.Manifest.permission.BLUETOOTH_CONNECT
                                )
                            } else {
                                listOf(
                                    android.Manifest.permission.BLUETOOTH,
                                    android.Manifest.permission.BLUETOOTH_ADMIN,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            }

                            // 許可チェック
                            val missing = requiredPermissions.filter {
                                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                            }

                            // Only the permissions still missing are requested, and no scan starts
                            // on this click. What follows depends on requestPerms' result
                            // callback.
                            if (missing.isNotEmpty()) {
                                requestPerms.launch(missing.toTypedArray())
                            } else {
                                // The label is set before startScan so the button is disabled for
                                // the whole scan. The completion lambda then picks "接続" if
                                // anything was selected meanwhile, otherwise "スキャン".
                                buttonLabel.value = "スキャン中..."
                                activity.startScan() {
                                    buttonLabel.value =
                                        if (selectedDevices.isNotEmpty()) "接続" else "スキャン"
                                }
                            }
                        }
                        "接続" -> {

                            // Stops any running scan, drops every pending handler task and resets
                            // the displayed counter to 0 before the new connections start.
                            activity.scanner?.stopScan(activity.bleCallback)
                            activity.handler.removeCallbacksAndMessages(null)
                            counter.value = 0u

                            // Set before any device is created. "終了" sets it back to false.
                            activity.reconnect = true

                            selectedDevices.forEach {
                                try {
                                    // getRemoteDevice throws on a malformed address; the catch
                                    // below turns that into a toast and moves on to the next
                                    // device.
                                    val device=activity.bluetoothAdapter?.getRemoteDevice(it.address)
                                    // Each device gets the first value of each of the activity's
                                    // three selected setting pairs.
                                    val bleDevice=BleDevice(
                                        context,
                                        activity.selectedAccRange.first,
                                        activity.selectedGyroRange.first,
                                        activity.selectedSamplingRate.first)

                                    // On each connect, one CsvLog per config file is stored under
                                    // (address, index), replacing any earlier entry. The name
                                    // drops the colons, e.g. "AA:BB:CC:DD:EE:FF" becomes
                                    // "AABBCCDDEEFF". If a file fails to open, a toast is shown
                                    // and the remaining files are skipped.
                                    bleDevice.addOnConnectedListener {
                                        bleDevice.config.files.forEachIndexed { index, file ->
                                            val log = CsvLog(it.address.replace(":", ""))
                                            activity.logs[it.address to index] = log
                                            if (!log.open(context, file)) {
                                                activity.runOnUiThread {
                                                    Toast.makeText(activity, "CSVファイル作成できませんでした。", Toast.LENGTH_LONG).show()
                                                }
                                                return@addOnConnectedListener
                                            }
                                        }
                                    }

                                    // The counter is written on the UI thread only when the
                                    // incoming value differs, so repeated values post nothing.
                                    bleDevice.addOnSensorDataListener { index, data ->
                                        if(data.counter!=counter.value) {
                                            activity.runOnUiThread {
                                                counter.value=data.counter
                                            }
                                        }

                                        // Nothing is written while no log is open for this
                                        // address and file, e.g. between a disconnect and the next
                                        // connect.
                                        activity.logs[it.address to index]?.write(data)
                                    }

                                    // Built once per device and reused for every retry posted by
                                    // the error listener below.
                                    val reconnectRunnable=BleReconnectRunnable(activity, it, bleDevice)
                                    bleDevice.addOnErrorListener { error ->
                                        if(error==BleDevice.Error.UNEXPECTED_DISCONNECT) {
                                            // Each file's log is closed and removed so the next
                                            // successful connect opens it again. A retry is posted
                                            // after 1000 ms.
                                            bleDevice.config.files.indices.forEach { index ->
                                                activity.logs[it.address to index]?.close()
                                                activity.logs.remove(it.address to index)
                                            }
                                            // Pending retries are dropped by
                                            // removeCallbacksAndMessages(null) in both "接続" and
                                            // "終了".
                                            activity.handler.postDelayed(reconnectRunnable, 1_000)
                                        }
                                        else if(error==BleDevice.Error.WRONG_PACKET_LENGTH) {
                                            // A packet length mismatch only shows a toast. The
                                            // connection and its logs are left as they are.
                                            activity.runOnUiThread {
                                                Toast.makeText(activity, "BLEデバイス設定とパケット長が異なります", Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }

                                    // All listeners are registered before connecting, so events
                                    // from the new connection find them in place.
                                    bleDevice.connectAndNotify(device)

                                    // Kept in bleDevices so that "終了" can disconnect it later.
                                    activity.bleDevices.add(bleDevice)
                                } catch (e: Exception) {
                                    // A failure for one device shows its message, and the loop
                                    // continues with the remaining selected devices.
                                    Toast.makeText(context, "接続エラー: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                            // Set after the loop even if every device failed, so the next press
                            // runs teardown.
                            buttonLabel.value = "終了"
                        }
                        "終了" -> {
                            // Reconnect is turned off and pending retries are removed before
                            // disconnecting. This keeps an already-posted retry from running after
                            // teardown.
                            activity.reconnect=false
                            activity.handler.removeCallbacksAndMessages(null)

                            activity.bleDevices.forEach {
                                it.disconnect()
                            }
                            // Cleared after disconnecting, so the next "接続" starts with only newly
                            // created devices.
                            activity.bleDevices.clear()

                            activity.logs.values.forEach {
                                it.close()
                            }
                            // Every open log is closed before the map is emptied.
                            activity.logs.clear()

                            // The scan results and selection are emptied, so the next scan starts
                            // from an empty list with the label back at "スキャン".
                            scanDevices.clear()
                            selectedDevices.clear()
                            buttonLabel.value = "スキャン"
                        }

                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = buttonLabel.value != "スキャン中..."
            ) { BleScanButtonText(buttonLabel) }


            Spacer(Modifier.height(16.dp))
            // Shows the last sensor counter received from any device, reset to 0 on each "接続".
            Text("カウンター　${counter.value}")

        }
    }
}
