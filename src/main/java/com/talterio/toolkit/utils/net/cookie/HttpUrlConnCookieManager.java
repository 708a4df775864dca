/*
 * A java.net CookieManager that keeps no cookies of its own and forwards to the WebView cookie
 * store, so HttpURLConnection traffic and WebViews share one set of cookies. The constructor
 * starts CookieSyncManager syncing, takes the webkit instance and removes expired cookies. put
 * writes each Set-Cookie or Set-Cookie2 value into that store and flushes when something was
 * written. get answers with a single Cookie header built from the webkit string, and
 * getCookieStore throws, so callers must go through put and get.
 */
package com.talterio.toolkit.utils.net.cookie;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.talterio.toolkit.utils.log.SLog;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class HttpUrlConnCookieManager extends CookieManager {
    public final android.webkit.CookieManager webkitCookieManager;

    /**
     * The store argument is ignored; passing null to super makes the base class use its default
     * store, which the overridden put and get never touch.
     */
    public HttpUrlConnCookieManager(CookieStore store, CookiePolicy cookiePolicy, Context context) {
        super(null, cookiePolicy); // 缓存交给WebKit

        try {
            // A failure here is only printed in debug builds and construction continues.
            CookieSyncManager.createInstance(context).startSync();
        } catch (Exception e) {
            if (SLog.DEBUG) e.printStackTrace();
        }
        webkitCookieManager = android.webkit.CookieManager.getInstance();
        //删除过期cookies
        webkitCookieManager.removeExpiredCookie();
    }

    public final void flushCookies() {
        try {
            // Any Throwable from flush is caught and printed only in debug builds.
            webkitCookieManager.flush();
        } catch (Throwable error) {
            if (SLog.DEBUG) error.printStackTrace();
        }
    }

    @Override
    public void put(URI uri, Map<String, List<String>> stringListMap) {
        // A null URI or an empty or null header map returns without writing.
        if (uri == null || stringListMap == null || stringListMap.size() == 0) {
            // Sanitary check.
            return;
        }

        boolean isSaved = false;

        String url = uri.toString();
        // Let's loop through the response headers until we find what
        // we're looking for.
        for (String headerKey : stringListMap.keySet()) {
            // The RFC limits the key to those two versions.
            if (headerKey == null) {
                // HttpURLConnection header maps use a null key for the status line, which is
                // skipped here.
                continue;
            }
            if (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")) {
                List<String> cookieStrings = stringListMap.get(headerKey);
                for (String cookieString : cookieStrings) {
                    // Values containing "p00001" or "P00001" are skipped and never stored.
                    if (SLog.DEBUG) SLog.logD("存储cookie：" + cookieString);
                    if (SLog.DEBUG) SLog.logD("存储cookie，URL为：" + url);
                    // 过滤qycookie
                    if (cookieString != null && (cookieString.contains("p00001") || cookieString.contains("P00001"))) {
                        // qycookie则不必存了
                        if (SLog.DEBUG) SLog.logD("存储cookie：it is seem to be qy cookie不存了");
                        continue;
                    }

                    // The whole header value, attributes included, goes to the webkit store under
                    // the request URL.
                    webkitCookieManager.setCookie(url, cookieString);
                    isSaved = true;
                }
            }
        }

        // The flush runs once after the loop and only if at least one cookie was written.
        if (isSaved) {
            flushCookies();
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> stringListMap) {
        // Argument can't be null
        if (uri == null || stringListMap == null) {
            // Unlike put, null arguments throw here.
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        String cookie = webkitCookieManager.getCookie(url);

        if (cookie != null) {
            // The request headers passed in are not read; the map holds only Cookie, or is empty
            // when webkit has nothing for the URL.
            result.put("Cookie", Arrays.asList(cookie));
        }
        if (SLog.DEBUG) SLog.logD(url + "  获得cookie：" + Arrays.asList(cookie));
        return result;
    }

    @Override
    public CookieStore getCookieStore() {
        // No CookieStore view of the webkit cookies exists, so any caller asking for one gets this
        // exception.
        throw new UnsupportedOperationException();
    }
}
