/*
 * Reports whether the current user is unlocked, treating every device below API 24 as unlocked.
 */
package compat.bundle;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * 判断当前用户是否已解锁;API 24 以下视为已解锁。
 */
public abstract class UserUnlockedCompat {

    public static boolean isUserUnlocked2(Context context) {
        // Api24Impl is reached only at SDK 24 or higher, where UserManager.isUserUnlocked exists.
        if (Build.VERSION.SDK_INT >= 24) {
            return Api24Impl.isUserUnlockedNative(context);
        }
        return true;
    }

    public static abstract class Api24Impl {

        public static boolean isUserUnlockedNative(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
