/*
 * Collects named BLE devices from scan results into the activity's scanDevices on the UI thread,
 * and shows a toast if the scan fails.
 */
package com.pelvilor.mulogger

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import android.widget.Toast

class BleCallback(private val activity:MainActivity):  ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Results with no scan record or no advertised name are dropped.
        val deviceName = result.scanRecord?.deviceName ?: return
        val addr = result.device.address

        activity.runOnUiThread {
            if(deviceName.isNotEmpty()) {
                // Check if device with this address already exists
                val exists = activity.scanDevices.any { it.address == addr }
                if (!exists) {
                    activity.scanDevices.add(MainActivity.CheckboxItem(deviceName, addr))
                }
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e("BLE", "Scan failed: $errorCode")
        activity.runOnUiThread {
            Toast.makeText(activity, "Scan failed: $errorCode", Toast.LENGTH_LONG).show()
        }
    }
}
