package com.pelvilor.mulogger

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer

/**
 * One CSV file in the app's files storage. It is written from the GATT thread and closed from the
 * UI thread, so every call is synchronized.
 */
class CsvLog(private val name: String) {
    private var writer: Writer? = null

    @Synchronized
    fun open(context: Context, file: FileConfig): Boolean {
        val csv = File(context.filesDir, "${name}_${file.name}.csv")
        return try {
            // A reconnect appends to the device's log, so only a new file gets the header.
            val header = !csv.exists()
            val w = FileWriter(csv, true).buffered()
            if (header) w.write((listOf("counter") + file.cols.map { it.name } + "temperature").joinToString(",") + "\n")
            writer = w
            true
        } catch (e: IOException) {
            false
        }
    }

    @Synchronized
    fun write(frame: Frame) {
        writer?.write((listOf(frame.counter.toString()) + frame.values.map { it.toString() }).joinToString(",") + "\n")
    }

    @Synchronized
    fun close() {
        writer?.close()
        writer = null
    }
}
