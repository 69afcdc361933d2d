/*
 * Checks the key-value helpers. MMKVUtils returns the given default for an absent key, the stored
 * value after a put, and the default again after removeValueForKey. SPUtil takes the type of each
 * value from the default passed in, and its file-named form keeps values apart from the default
 * file. StatUtils.getUserId makes a non-empty id on the first call and returns the same one
 * afterwards.
 */
package us.zaltemex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mmkvDefaultsThenStoredValuesAndRemoval() {
        assertEquals("https://api.app.example/", MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/"));
        // With no default passed, an absent string reads as null.
        assertNull(MMKVUtils.getString("remote_merge_request_"));
        assertTrue(MMKVUtils.getBoolean("mmkv_key_need_show_vpn", true));
        assertEquals(-1, MMKVUtils.getInt("key_merge_remote_pid", -1));
        assertEquals(-1L, MMKVUtils.getLong("v2mate_short_pull_new_key", -1L));

        MMKVUtils.putString("v2mate_debug_server_key", "http://127.0.0.1:8080/");
        MMKVUtils.putBoolean("mmkv_key_need_show_vpn", false);
        MMKVUtils.putInt("key_merge_remote_pid", 42);
        MMKVUtils.putLong("v2mate_short_pull_new_key", 1700000000000L);
        assertEquals("http://127.0.0.1:8080/", MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/"));
        assertFalse(MMKVUtils.getBoolean("mmkv_key_need_show_vpn", true));
        assertEquals(42, MMKVUtils.getInt("key_merge_remote_pid", -1));
        assertEquals(1700000000000L, MMKVUtils.getLong("v2mate_short_pull_new_key", -1L));

        MMKVUtils.putString("mmkv_key_item_progress_7", "1/2/3/4");
        MMKVUtils.removeValueForKey("mmkv_key_item_progress_7");
        // After removal the read falls back to the default passed in.
        assertEquals("0/0/0/0", MMKVUtils.getString("mmkv_key_item_progress_7", "0/0/0/0"));
    }

    @Test
    public void spUtilIsTypedByTheDefaultAndKeepsFilesApart() {
        assertEquals(3, SPUtil.get(context, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3));
        assertEquals(false, SPUtil.get(context, "KEY_SETTING_ONLY_WIFI", false));
        assertEquals("", SPUtil.get(context, "USER_DATA", ""));

        SPUtil.put(context, "KEY_SETTING_MAX_DOWNLOAD_NUM", 2);
        // get returns an Object typed by the default, hence the cast; the stored false is flipped
        // to true.
        SPUtil.put(context, "KEY_SETTING_ONLY_WIFI", !(Boolean) SPUtil.get(context, "KEY_SETTING_ONLY_WIFI", false));
        assertEquals(2, SPUtil.get(context, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3));
        assertEquals(true, SPUtil.get(context, "KEY_SETTING_ONLY_WIFI", false));

        // The first string names the file; the same key read from the default file below stays "".
        SPUtil.put(context, "search_history", "history", "[\"cats\"]");
        assertEquals("[\"cats\"]", SPUtil.get(context, "search_history", "history", ""));
        assertEquals("", SPUtil.get(context, "history", ""));
    }

    @Test
    public void userIdIsMadeOnceAndKept() {
        // The second call must return the stored id rather than make a new one.
        String mid = StatUtils.getUserId(context);
        assertFalse(mid.isEmpty());
        assertEquals(mid, StatUtils.getUserId(context));
    }
}
