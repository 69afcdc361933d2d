/*
 * Checks the URL helpers. urlSplit returns one query parameter's value, or null when it is absent.
 * isYoutuIdUrl takes the video id from youtu.be and shorts paths, or returns null.
 * isYoutuCanDownUrl returns a watch URL unchanged and "" for any other page.
 */
package org.schabi.newpipe.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Which typed URLs are YouTube videos (details) and which go to the browser. */
public class YtbPageUrlUtilTest {

    @Test
    public void videoIdsFromQueryAndPath() {
        assertEquals("aQk3Tz9LmP0", UrlParseUtil.urlSplit("https://m.youtube.com/watch?v=aQk3Tz9LmP0&t=5", "v"));
        assertEquals("mp4", UrlParseUtil.urlSplit("itag=18&format=mp4", "format"));
        // Null, because search_query=v has the value v but no parameter named v.
        assertNull(UrlParseUtil.urlSplit("https://www.youtube.com/results?search_query=v", "v"));
        assertEquals("aQk3Tz9LmP0", YtbPageUrlUtil.isYoutuIdUrl("https://youtu.be/aQk3Tz9LmP0"));
        assertEquals("aQk3Tz9LmP0", YtbPageUrlUtil.isYoutuIdUrl("youtube.com/shorts/aQk3Tz9LmP0?feature=share"));
        assertEquals("https://www.youtube.com/watch?v=aQk3Tz9LmP0",
                YtbPageUrlUtil.isYoutuCanDownUrl("https://www.youtube.com/watch?v=aQk3Tz9LmP0"));
    }

    @Test
    public void otherPagesAreNotVideos() {
        assertEquals("", YtbPageUrlUtil.isYoutuCanDownUrl("https://www.youtube.com/feed/trending"));
        // The same watch query on another host gives "", so the host matters and not only the v
        // parameter.
        assertEquals("", YtbPageUrlUtil.isYoutuCanDownUrl("https://example.com/watch?v=aQk3Tz9LmP0"));
        assertNull(YtbPageUrlUtil.isYoutuIdUrl("https://example.com/aQk3Tz9LmP0"));
    }
}
