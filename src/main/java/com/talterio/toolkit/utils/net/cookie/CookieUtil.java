/*
 * Helpers over the WebView cookie store. InitCookieHandler wraps CookieContext's setup and turns
 * any exception or error into false. deleteCookiesForDomain reads the cookie names sent to a URL.
 * It then overwrites each name with an expired empty value under every domain from
 * getCookieDomains and every path from getCookiePaths, and finally syncs.
 */
package com.talterio.toolkit.utils.net.cookie;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talterio.toolkit.utils.log.SLog;

import java.util.HashSet;

public class CookieUtil {
    /** 逻辑主要在CookieContext */
    public static boolean InitCookieHandler(Context context) {
        // Both catch blocks print only in debug builds, so every failure ends in the false return.
        try {
            return CookieContext.InitCookieHandler(context);
        } catch (Exception e) {
            if (SLog.DEBUG) e.printStackTrace();
        } catch (Throwable error) {
            if (SLog.DEBUG) error.printStackTrace();
        }
        return false;
    }

    /**
     * 获得同步Cookie的Domain
     *
     * @param url URL
     */
    public static HashSet getCookieDomains(String url) {
        // For host "a.b.com" this yields {"a.b.com", ".a.b.com", ".b.com"}; for "b.com", which has
        // a single dot, only {"b.com", ".b.com"}.
        HashSet domain = new HashSet();
        String domainName = Uri.parse(url).getHost();
        domain.add(domainName);
        domain.add("." + domainName);
        if (domainName.indexOf(".") != domainName.lastIndexOf(".")) {
            domain.add(domainName.substring(domainName.indexOf('.')));
        }
        return domain;
    }

    /**
     * 清理某个url的cookies
     *
     * @param url URL
     */
    public static void deleteCookiesForDomain(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            // getCookie returns the URL's cookies as one "name=value; name=value" string, or null
            // when there are none.
            cookieManager.setAcceptCookie(true);// 开启cookie设置
            String result = cookieManager.getCookie(url);
            if (SLog.DEBUG) SLog.logD(url + " 对应的cookie：" + result);

            if (result != null) {
                String[] temp = result.split(";");
                String host = Uri.parse(url).getHost();
                HashSet<String> paths = getCookiePaths(url);
                for (String aTemp : temp) {
                    // nameAndValue[0] is the cookie name, the text before the first "=".
                    String[] nameAndValue = aTemp.split("=");
                    HashSet<String> set = getCookieDomains(url);
                    for (String subdomain : set) {
                        // Each name is rewritten with an empty value and an expiry in the past
                        // under every candidate domain and path. This removes copies stored under
                        // any of them.
                        String domainAttr = subdomain.equals(host) ? "" : "; Domain=" + subdomain;
                        for (String path : paths) {
                            // For name "sid", domain ".b.com" and path "/" this writes "sid=;
                            // Domain=.b.com; Path=/; Expires=..." with a past expiry.
                            cookieManager.setCookie(url, nameAndValue[0] + "=" + domainAttr + "; Path=" + path + "; Expires=Wed, 31 Dec 2015 23:59:59 GMT");
                        }
                        if (SLog.DEBUG) SLog.logD("包含的domain：" + subdomain);
                    }
                }

                // Pushes the overwritten cookies from memory to persistent storage.
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * For path "/a/b/c" the loop gives {"/", "/a", "/a/", "/a/b", "/a/b/", "/a/b/c"}, with and
     * without each trailing slash. A null path, or one not starting with "/", yields only "/".
     */
    private static HashSet<String> getCookiePaths(String url) {
        HashSet<String> paths = new HashSet<String>();
        paths.add("/");
        String path = Uri.parse(url).getPath();
        if (path != null && path.startsWith("/")) {
            int i = path.indexOf('/', 1);
            while (i > 0) {
                paths.add(path.substring(0, i));
                paths.add(path.substring(0, i + 1));
                i = path.indexOf('/', i + 1);
            }
            paths.add(path);
        }
        return paths;
    }
}
