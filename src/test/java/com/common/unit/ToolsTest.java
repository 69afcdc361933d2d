package com.common.unit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** The free-space check reads the real storage, so downloads are not refused on a host with room. */
    @Test
    public void downloadsAreAllowedWithFreeSpace() {
        assertTrue(Tools.isEnoughSpaceToDownload());
    }
}
