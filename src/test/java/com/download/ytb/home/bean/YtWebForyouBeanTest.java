package com.download.ytb.home.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class YtWebForyouBeanTest {

    private static String video(String id, String style) {
        return "{\"videoRenderer\":{\"videoId\":\"" + id + "\","
                + "\"title\":{\"runs\":[{\"text\":\"Clip \"},{\"text\":\"" + id + "\"}]},"
                + "\"thumbnail\":{\"thumbnails\":[{\"url\":\"http://t/s.jpg\"},{\"url\":\"http://t/" + id + ".jpg\"}]},"
                + "\"lengthText\":{\"simpleText\":\"3:21\"},"
                + "\"publishedTimeText\":{\"simpleText\":\"2 days ago\"},"
                + "\"shortViewCountText\":{\"simpleText\":\"1.2K views\"},"
                + "\"thumbnailOverlays\":[{\"thumbnailOverlayTimeStatusRenderer\":{\"style\":\"" + style + "\"}}]}}";
    }

    /**
     * A page with a normal item, a live one and the normal one again: the parser drops the live
     * item and reads the next-page token; the repeat is equal to the first, which is what
     * LoadingActivity drops by.
     */
    @Test
    public void parseDropsLiveAndKeepsItemsComparable() {
        String page = "[{\"response\":{\"contents\":{\"sectionListRenderer\":{\"contents\":["
                + "{\"itemSectionRenderer\":{\"contents\":[" + video("aaa", "DEFAULT") + "," + video("live1", "LIVE")
                + "," + video("aaa", "DEFAULT") + "]}}],"
                + "\"continuations\":[{\"nextContinuationData\":{\"continuation\":\"PAGE2\"}}]}}}}]";
        YtWebForyouBean bean = new YtWebForyouBean();
        bean.parseData(page);

        assertEquals(2, bean.dataList.size());
        YtWebBaseBean.ItemBean first = bean.dataList.get(0);
        assertEquals("aaa", first.videoId);
        assertEquals("Clip aaa", first.title);
        assertEquals("http://t/aaa.jpg", first.thumb);
        assertEquals("3:21", first.length);
        assertEquals(first, bean.dataList.get(1));
        assertEquals("PAGE2", bean.nextContinuationData);

        ArrayList<YtWebBaseBean.ItemBean> unique = new ArrayList<>();
        for (YtWebBaseBean.ItemBean item : bean.dataList) {
            if (!unique.contains(item)) unique.add(item);
        }
        assertEquals(1, unique.size());
    }

    /**
     * An item missing its length (or published time, or short view count) is dropped, and a
     * page that is not a JSON array leaves the list empty.
     */
    @Test
    public void parseDropsIncompleteItemsAndNonArrays() {
        YtWebForyouBean bean = new YtWebForyouBean();
        bean.parseData("[{\"videoRenderer\":{\"videoId\":\"x\",\"publishedTimeText\":{\"simpleText\":\"1 day ago\"},"
                + "\"shortViewCountText\":{\"simpleText\":\"5 views\"}}}]");
        bean.parseData("{\"videoRenderer\":" + "{}" + "}");
        assertTrue(bean.dataList.isEmpty());
    }
}
