/*
 * Runs one BLE sensor connection as a chain of GATT callbacks: connect, discover services, write
 * the three settings bytes, enable notifications on the data characteristic, then report
 * connected. Each notification whose size matches the parser's packet length goes to
 * SensorDataParser, whose listeners get the decoded frames; any other size is reported as an
 * error. Listeners should be added before connectAndNotify, since the callbacks walk plain lists
 * from the GATT thread. The disconnecting flag tells a disconnect the app asked for from a lost
 * link, and only a lost link closes the GATT here and raises UNEXPECTED_DISCONNECT.
 */
package com.pelvilor.mulogger

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * One sensor connection. On connect it discovers the services, writes the acc range, gyro range and
 * sampling rate to the settings characteristic, then enables notifications on the data
 * characteristic; each notification is one packet for the parser.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class BleDevice(
    private val context: Context,
    private val accRange: Int,
    private val gyroRange: Int,
    private val samplingRate: Int
) {
    /**
     * UNEXPECTED_DISCONNECT is raised after the GATT is already closed; WRONG_PACKET_LENGTH drops
     * only that packet and leaves the connection running.
     */
    enum class Error { UNEXPECTED_DISCONNECT, WRONG_PACKET_LENGTH }

    /**
     * Decoded once per instance from the asset; a missing or malformed asset makes the constructor
     * throw.
     */
    val config: BleDeviceConfig =
        Json.decodeFromString(context.assets.open(CONFIG_ASSET).use { it.readBytes().decodeToString() })
    private val parser = SensorDataParser(config)
    private val onConnectedListeners = mutableListOf<() -> Unit>()
    private val onErrorListeners = mutableListOf<(Error) -> Unit>()
    /**
     * Null until connectAndNotify, and it stays null when that is given a null device.
     */
    private var gatt: BluetoothGatt? = null

    // Set by disconnect(), so that the disconnect it asks for is not taken for a lost connection.
    @Volatile
    private var disconnecting = false

    fun addOnConnectedListener(listener: () -> Unit) {
        onConnectedListeners.add(listener)
    }

    fun addOnSensorDataListener(listener: (Int, Frame) -> Unit) {
        parser.addOnSensorDataListener(listener)
    }

    fun addOnErrorListener(listener: (Error) -> Unit) {
        onErrorListeners.add(listener)
    }

    /**
     * Clears disconnecting first, so a drop on this new connection counts as unexpected again.
     */
    fun connectAndNotify(device: BluetoothDevice?) {
        disconnecting = false
        gatt = device?.connectGatt(context, false, callback)
    }

    fun disconnect() {
        disconnecting = true
        gatt?.disconnect()
        // close() releases the client; connecting again goes through connectAndNotify, which makes
        // a new BluetoothGatt.
        gatt?.close()
    }

    private val callback = object : BluetoothGattCallback() {
        // status is not checked; only newState picks the branch.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !disconnecting) {
                gatt.close()
                onErrorListeners.forEach { it(Error.UNEXPECTED_DISCONNECT) }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Without the service or settings characteristic this returns quietly: no error, no
            // connected event, and the link stays open.
            val settings = gatt.getService(SERVICE_UUID)?.getCharacteristic(SETTINGS_UUID) ?: return
            // Each value keeps only its low byte; e.g. ±16G, ±500dps and 50Hz are sent as 3, 1, 2.
            settings.value = byteArrayOf(accRange.toByte(), gyroRange.toByte(), samplingRate.toByte())
            gatt.writeCharacteristic(settings)
        }

        // Runs after the settings write whatever its status, and starts the notification setup.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val data = gatt.getService(SERVICE_UUID)?.getCharacteristic(DATA_UUID) ?: return
            // This only turns on local delivery; the sensor starts sending after the CCCD write
            // below.
            gatt.setCharacteristicNotification(data, true)
            val cccd = data.getDescriptor(CCCD_UUID) ?: return
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(cccd)
        }

        // The CCCD write is the only descriptor write made here, so its completion, whatever its
        // status, means connected.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            onConnectedListeners.forEach { it() }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val packet = characteristic.value
            // A packet of any other size is not parsed; with the shipped config a 28-byte packet
            // passes and a 10-byte one raises WRONG_PACKET_LENGTH.
            if (packet.size != parser.getPacketLength()) {
                onErrorListeners.forEach { it(Error.WRONG_PACKET_LENGTH) }
            } else {
                parser.parse(packet)
            }
        }
    }

    companion object {
        const val CONFIG_ASSET = "ble_device_config.json"
        /**
         * The settings write and the notification setup look the sensor's characteristics up by
         * these UUIDs, so they must match the sensor's GATT table.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val SETTINGS_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val DATA_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
