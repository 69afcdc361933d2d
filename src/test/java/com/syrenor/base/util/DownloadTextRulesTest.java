/*
 * Checks text helpers through their results. These cover file names chosen by
 * UrlUtils.guessFileName from a Content-Disposition header, the URL path or the MIME type, and by
 * CommonUtil.guessFileName from a URL alone. They also cover repair of UTF-8 text misread as
 * ISO-8859-1 by StringEncodeUtils, size labels from FormatUtils, and removal of web addresses with
 * Patterns.WEB_URL.
 */
package com.syrenor.base.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTextRulesTest {

    @Test
    public void fileNameFromContentDispositionThenUrl() {
        assertEquals("report.pdf", UrlUtils.guessFileName("https://h.test/dl?id=1",
                "attachment; filename=\"report.pdf\"; size=120", "application/pdf"));
        // The filename* form carries a charset and a percent-encoded value, decoded here so %20
        // becomes a space.
        assertEquals("a b.zip", UrlUtils.guessFileName("https://h.test/x",
                "attachment; filename*=UTF-8''a%20b.zip", null));
        assertEquals("plain.txt", UrlUtils.guessFileName("https://h.test/x", "inline;filename=plain.txt", null));
        // a path in the header keeps only its last part
        assertEquals("evil.sh", UrlUtils.guessFileName("https://h.test/x", "attachment; filename=\"../../evil.sh\"", null));
        // no usable header: the URL path's last segment, decoded, without the query
        assertEquals("my clip.mp4", UrlUtils.guessFileName("https://h.test/v/my%20clip.mp4?sig=1#t", null, "video/mp4"));
        // no extension: one from the MIME type; nothing at all: downloadfile
        assertEquals("index.html", UrlUtils.guessFileName("https://h.test/index", null, "text/html"));
        // An empty header, a path of / and no MIME type leave neither a name nor a type, giving
        // downloadfile.bin.
        assertEquals("downloadfile.bin", UrlUtils.guessFileName("https://h.test/", "", null));

        assertEquals("b.mp4", CommonUtil.guessFileName("https://h.test/a/b.mp4?x=1"));
        // A URL ending in / yields an empty name from CommonUtil rather than a default.
        assertEquals("", CommonUtil.guessFileName("https://h.test/a/"));
        // Trims the ends and turns both / and : into underscores.
        assertEquals("a_b_c", CommonUtil.fileNameFilter(" a/b:c "));
    }

    @Test
    public void utf8HeaderReadAsLatin1IsRepaired() {
        // Builds the misread form: the UTF-8 bytes of the name decoded as Latin-1, one character
        // per byte.
        String misread = new String("视频.mp4".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        String encoding = StringEncodeUtils.getEncoding(misread);
        assertEquals("ISO-8859-1", encoding);
        assertEquals("视频.mp4", StringEncodeUtils.encodeToRightType(misread, encoding));
        // text already right is left alone
        assertEquals("UTF-8", StringEncodeUtils.getEncoding("视频.mp4"));
        // Text holding a real Latin-1 character comes back unchanged, even when ISO-8859-1 is
        // named.
        assertEquals("café.mp4", StringEncodeUtils.encodeToRightType("café.mp4", "ISO-8859-1"));
    }

    @Test
    public void sizeText() {
        assertEquals("0B", FormatUtils.getSimpleSizeText(0));
        assertEquals("1023B", FormatUtils.getSimpleSizeText(1023));
        // 1536 / 1024 = 1.5 KB and 1342177280 / 1024³ = 1.25 GB, while 20 MB is written with one
        // decimal as 20.0MB.
        assertEquals("1.5KB", FormatUtils.getSimpleSizeText(1536));
        assertEquals("20.0MB", FormatUtils.getSimpleSizeText(20L * 1024 * 1024));
        assertEquals("1.25GB", FormatUtils.getSimpleSizeText(1342177280L));
    }

    @Test
    public void webUrlsAreCutOutOfTitles() {
        // TwitterVideoDownloadIntercept strips addresses from the tweet text to name the file
        assertEquals("Nice clip  #fun", Patterns.WEB_URL.matcher("Nice clip https://t.co/Ab12xY #fun").replaceAll(""));
        // An address without a scheme is matched too; the space before it stays.
        assertEquals("see ", Patterns.WEB_URL.matcher("see www.example.com/page").replaceAll(""));
        assertEquals("no address here", Patterns.WEB_URL.matcher("no address here").replaceAll(""));
    }
}
