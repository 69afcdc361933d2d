package com.common.unit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /** The Google Play build's branches (no update check, store share links) apply to this app. */
    @Test
    public void thisBuildIsTheGooglePlayVersion() {
        assertTrue(Tools.isGoogleVersion());
    }

    /** The free-space check reads the real storage, so downloads are not refused on a host with room. */
    @Test
    public void downloadsAreAllowedWithFreeSpace() {
        assertTrue(Tools.isEnoughSpaceToDownload());
    }
}
