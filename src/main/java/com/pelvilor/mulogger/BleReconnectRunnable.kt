package com.pelvilor.mulogger

/**
 * Connects bleDevice again to the device of item, unless "終了" has turned reconnecting off.
 */
class BleReconnectRunnable(
    private val activity: MainActivity,
    private val item: MainActivity.CheckboxItem,
    private val bleDevice: BleDevice
) : Runnable {
    override fun run() {
        if (activity.reconnect) {
            bleDevice.connectAndNotify(activity.bluetoothAdapter?.getRemoteDevice(item.address))
        }
    }
}
