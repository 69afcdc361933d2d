package com.download.ytb.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.zaltemex.common.utils.ProcessUtils;

@RunWith(RobolectricTestRunner.class)
public class YtbApplicationTest {

    @Test
    public void manifestApplicationStartsAndIsReachable() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YtbApplication);
        assertSame(app, YtbApplication.getApp());
        assertNotNull(YtbApplication.getContext());
        assertEquals(app.getPackageName(), YtbApplication.getContext().getPackageName());
        // the main process is found by pid among the app's running processes
        assertEquals("com.download.ytbgp", ProcessUtils.getProcessName(app));
        // MainApplication.init ran at start: the browser side sees the app, in the UI process
        assertSame(app, com.syrenor.spn.Global.INSTANCE.getAppContext());
        assertTrue(com.syrenor.spn.BrowserProcess.INSTANCE.isUiProcess());
    }
}
