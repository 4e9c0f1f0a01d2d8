package com.mivorio.dev430593.app578365;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void byteSizesUseTheLargestFittingUnitOfTheResources() {
        // 1536 bytes is 1.5 × 1024, so units step by 1024, and KB is the largest unit that keeps
        // the value at 1 or more.
        assertEquals("1.5 KB", FormatUtils.formatBytes(RuntimeEnvironment.getApplication(), 1536, "%.1f %s"));
        assertEquals("0.5 of 2.0 MB", FormatUtils.formatByteProgress(RuntimeEnvironment.getApplication(),
                512 * 1024, 2 * 1024 * 1024, "%.1f of %.1f %s"));
        // With a null context no unit name can be read from the resources, so the fallback text is
        // used instead.
        assertEquals("<unknown> bytes", FormatUtils.formatBytes(null, 0, "%.1f %s"));
    }

    @Test
    public void durationsShowHoursOnlyFromAnHour() {
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        // 125999 ms is truncated to 125 s, shown as 2:05 rather than rounded up to 2:06.
        assertEquals("2:05", FormatUtils.formatDurationMillis(125999));
        // Negative input clamps to zero.
        assertEquals("0:00", FormatUtils.formatDuration(-5));
    }
}
