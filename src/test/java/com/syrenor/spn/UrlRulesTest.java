/*
 * Checks UrlUtils against fixed examples: which typed strings isNetUrl treats as addresses, how
 * fixUrlIfNeeded completes them, and the display, favicon, void-link and error-page helpers. Each
 * test is a list of plain assertions on static calls.
 */
package com.syrenor.spn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules TabController.goSearch rests on: which typed text is an address, and how it is completed. */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {

    @Test
    public void typedTextIsAnAddressOrWords() {
        assertTrue(UrlUtils.isNetUrl("www.example.com"));
        // Surrounding spaces and an upper-case scheme still count as an address.
        assertTrue(UrlUtils.isNetUrl("  HTTPS://Example.com/a?b=c  "));
        assertTrue(UrlUtils.isNetUrl("127.0.0.1:8080/page.html"));
        assertTrue(UrlUtils.isNetUrl("localhost:3000"));
        assertTrue(UrlUtils.isNetUrl("about:blank"));
        assertFalse(UrlUtils.isNetUrl("how to cook rice"));
        // A lone word with no dot, port or scheme counts as search words.
        assertFalse(UrlUtils.isNetUrl("example"));
        assertFalse(UrlUtils.isNetUrl(""));
    }

    @Test
    public void addressesAreCompleted() {
        assertEquals("http://www.example.com", UrlUtils.fixUrlIfNeeded("www.example.com"));
        // The input is trimmed and the scheme lower-cased, while the host keeps its case.
        assertEquals("https://Example.com/a", UrlUtils.fixUrlIfNeeded(" HTTPS://Example.com/a "));
        assertEquals("http://127.0.0.1:8080/x", UrlUtils.fixUrlIfNeeded("127.0.0.1:8080/x"));
        assertEquals("about:blank", UrlUtils.fixUrlIfNeeded("about:blank"));
        // A scheme-relative address gets http, just like one with no scheme at all.
        assertEquals("http://host/p", UrlUtils.fixUrlIfNeeded("//host/p"));
    }

    @Test
    public void displayAndIconForms() {
        // stripUrl drops both the scheme and a trailing slash.
        assertEquals("example.com/a", UrlUtils.stripUrl("https://example.com/a/"));
        // The icon address keeps scheme and host and replaces the whole path with /favicon.ico.
        assertEquals("https://example.com/favicon.ico", UrlUtils.getHostDefaultIconUrl("https://example.com/a/b"));
        assertTrue(UrlUtils.isVoidLink("javascript:void(0)"));
        // The error page is still matched with a query string after it.
        assertTrue(UrlUtils.isVPNErrorUrl("file:///android_asset/error_vpn_page.dat?x"));
    }
}
