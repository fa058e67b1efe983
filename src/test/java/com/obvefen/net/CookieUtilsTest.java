/*
 * Checks, on Robolectric's CookieManager, that CookieUtils.getCookieForKey splits a cookie only at
 * its first equals sign, so "token=a=b" gives "a=b", and that a cookie set with no value gives an
 * empty string.
 */
package com.obvefen.net;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilsTest {

    @Test
    public void aValueIsAllAfterTheFirstEqualsSign() {
        final String url = "http://localhost:8090/";
        CookieManager.getInstance().setCookie(url, "token=a=b");
        CookieManager.getInstance().setCookie(url, "empty=");
        assertEquals("a=b", CookieUtils.getCookieForKey(url, "token"));
        assertEquals("", CookieUtils.getCookieForKey(url, "empty"));
    }
}
