/*
 * Checks that open returns false when the file's directory under filesDir does not exist, and that
 * write and close then find no writer and do not throw.
 */
package com.pelvilor.mulogger

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CsvLogTest {
    @Test
    fun openFailsCleanlyWhereTheFileCannotBeCreated() {
        val log = CsvLog("missing/dir")
        assertFalse(log.open(ApplicationProvider.getApplicationContext<Context>(), FileConfig("imu", 1, 10, emptyList())))
        log.write(Frame())
        log.close()
    }
}
