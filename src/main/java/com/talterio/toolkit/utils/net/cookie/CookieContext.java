/*
 * Installs an HttpUrlConnCookieManager as the process-wide java.net CookieHandler and keeps it in
 * cookieManager, so connections that consult the default handler share the WebView cookie store.
 */
package com.talterio.toolkit.utils.net.cookie;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CookieContext {
    public static CookieManager cookieManager;

    public static boolean InitCookieHandler(Context context) {
        if (!isSupported()) {
            return false;
        } else {
            CookieManager aDefault = new HttpUrlConnCookieManager(null, CookiePolicy.ACCEPT_ALL, context);
            cookieManager = aDefault;
            CookieHandler.setDefault(aDefault);
            return true;
        }
    }

    public static boolean isSupported() {
        // This always returns true, so InitCookieHandler always takes the install branch.
        return true;
    }
}
