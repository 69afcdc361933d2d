package com.common.unit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void downloadNeedsEnoughFreeSpace() {
        String path = Environment.getExternalStorageDirectory().getPath();
        int blocks = (int) (Tools.MIN_FREE_BYTES_TO_DOWNLOAD / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(path, blocks * 10, blocks - 1, blocks - 1);
        assertFalse(Tools.isEnoughSpaceToDownload());
        ShadowStatFs.registerStats(path, blocks * 10, blocks, blocks);
        assertTrue(Tools.isEnoughSpaceToDownload());
    }

    @Test
    public void thisBuildIsTheGooglePlayVersion() {
        assertTrue(Tools.isGoogleVersion());
    }
}
