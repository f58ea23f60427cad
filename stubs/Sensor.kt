// Stand-in for the BLE motion sensor, a device, over Robolectric's Bluetooth shadows. It advertises
// to the app's running scans, answers connectGatt with the sensor's service, keeps the settings the
// app writes, sends notification packets and can drop the connection.
package com.pelvilor.mulogger

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Suppress("DEPRECATION")
class Sensor(private val adapter: BluetoothAdapter, private val name: String?, address: String) {
    val device = adapter.getRemoteDevice(address)!!
    private var gatt: BluetoothGatt? = null
    private var settings: BluetoothGattCharacteristic? = null
    private var data: BluetoothGattCharacteristic? = null

    /** acc range, gyro range and sampling rate as the app last wrote them. */
    val settingsReceived: ByteArray? get() = settings?.value
    val connected: Boolean get() = gatt?.let { shadowOf(it).isConnected } == true

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BleDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val settings = BluetoothGattCharacteristic(BleDevice.SETTINGS_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            val data = BluetoothGattCharacteristic(BleDevice.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            data.addDescriptor(BluetoothGattDescriptor(BleDevice.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(settings)
            service.addCharacteristic(data)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(data)
            this.gatt = gatt
            this.settings = settings
            this.data = data
            shadowOf(gatt).notifyConnection(address)
        }
    }

    /** One advertisement to every scan the app has running; without a name when name is null. */
    fun advertise() {
        val nameField = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 9) + it } ?: byteArrayOf()
        val result = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6) + nameField), -50,
            SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun send(packet: ByteArray) {
        val gatt = gatt!!
        data!!.value = packet
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, data!!, packet)
    }

    fun drop() = shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)

    companion object {
        /** The sensor's packet: counter, the 2-byte values of every row, temperature, little-endian. */
        fun packet(counter: Int, temperature: Int, vararg values: Int): ByteArray {
            val buffer = ByteBuffer.allocate(4 + 2 * values.size).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putShort(counter.toShort())
            values.forEach { buffer.putShort(it.toShort()) }
            return buffer.putShort(temperature.toShort()).array()
        }
    }
}
