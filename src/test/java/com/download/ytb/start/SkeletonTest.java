package com.download.ytb.start;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkeletonTest {
    @Test
    public void appLabel() {
        assertEquals("YtbGP", RuntimeEnvironment.getApplication().getString(com.download.ytbgp.R.string.app_name));
    }
}
