/*
 * Pins parseVersion and isValidReplacementFor. Missing parts count as zero, and a non-numeric part
 * makes the whole string null. Versions order by major, minor and micro as numbers, and a
 * replacement needs the same major and a minor no lower.
 */
package com.norletor.commondynamiccontentshared.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionTest {
    @Test
    fun versionsParseWithMissingPartsAsZeroAndOrderByMajorMinorMicro() {
        assertEquals(Version(4, 0, 0), "4".parseVersion())
        assertNull("1.0-beta".parseVersion())
        // Numeric order: 1.2.10 sorts before 1.10.0, and 1.2 reads as 1.2.0.
        assertEquals(
            listOf("1.2", "1.2.10", "1.10.0", "2.0.1"),
            listOf("2.0.1", "1.10.0", "1.2.10", "1.2").sortedBy { it.parseVersion() }
        )
    }

    @Test
    fun onlyTheSameMajorWithANotLowerMinorIsAValidReplacement() {
        val requested = "1.2.5".parseVersion()!!
        assertEquals(
            listOf(true, true, false, false),
            listOf("1.3.0", "1.2.0", "1.1.9", "2.2.5").map { it.parseVersion()!!.isValidReplacementFor(requested) }
        )
    }
}
