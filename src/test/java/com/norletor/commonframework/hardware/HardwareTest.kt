/*
 * Checks that Hardware.parseJson reads a status given as a number, a boolean or a name into the
 * same Status levels.
 */
package com.norletor.commonframework.hardware

import com.norletor.commonframework.hardware.Hardware.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareTest {
    @Test
    fun statusesStoredAsNumbersBooleansOrNamesKeepTheirLevel() {
        // Here 3 gives REQUIRED, true gives RECOMMENDED and "optional" gives OPTIONAL.
        val hardware = Hardware.parseJson("""{"pen":3,"touch":true,"camera":"optional"}""")
        assertEquals(
            listOf(Status.REQUIRED, Status.RECOMMENDED, Status.OPTIONAL),
            listOf("pen", "touch", "camera").map { hardware.select(it).asStatus() }
        )
    }
}
