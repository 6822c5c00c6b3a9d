/*
 * Checks Utils.compareVersion, which returns -1, 0 or 1 and compares dot-separated parts as
 * numbers, so 1.2 is below 1.10. A missing part counts as zero, so 1.0 equals 1.0.0.
 */
package com.bravatro.thanks.touch;

import static org.junit.Assert.assertEquals;

import com.bravatro.thanks.touch.utils.Utils;

import org.junit.Test;

public class VersionRulesTest {

    @Test
    public void versionsCompareByNumberPartByPartAMissingPartCountingAsZero() {
        assertEquals(0, Utils.compareVersion("1.0.0", "1.0.0"));
        assertEquals(0, Utils.compareVersion("1.0", "1.0.0"));
        assertEquals(-1, Utils.compareVersion("1.2", "1.10"));
        assertEquals(1, Utils.compareVersion("1.10", "1.2"));
        assertEquals(-1, Utils.compareVersion("1.0", "1.0.1"));
        assertEquals(1, Utils.compareVersion("1.0.1", "1"));
        assertEquals(1, Utils.compareVersion("2.0", "1.9.9"));
    }
}
