package shortcut;

import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mtt.hippy.common.HippyMap;

/**
 * Reads the delivery intents AppShortcutActivity sends and keeps the latest action until the JS
 * app can take it.
 */
public final class ShortcutHandler {
    public static final String ACTION_DELIVER = "tv.huan.mobile.xiaoyou.cast.action.DELIVER_APP_SHORTCUT";
    public static final String EXTRA_ACTION = "tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_ACTION";
    public static final String EXTRA_REQUEST_ID = "tv.huan.mobile.xiaoyou.cast.extra.APP_SHORTCUT_REQUEST_ID";

    private ShortcutAction pending;

    /**
     * The shortcut a delivery intent carries, also kept as the pending one; null for any other
     * intent.
     */
    public synchronized ShortcutAction parse(Intent intent) {
        if (intent == null || !ACTION_DELIVER.equals(intent.getAction())) {
            return null;
        }
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        pending = new ShortcutAction(action, intent.getStringExtra(EXTRA_REQUEST_ID));
        return pending;
    }

    /**
     * Returns and clears the pending shortcut.
     */
    public synchronized ShortcutAction takePending() {
        ShortcutAction action = pending;
        pending = null;
        return action;
    }

    /**
     * The JS app's start parameters: the pending shortcut, if any, under "appShortcutAction"
     * (taken, so it is not replayed after the load).
     */
    public HippyMap createInitialParams() {
        HippyMap params = new HippyMap();
        ShortcutAction action = takePending();
        if (action != null) {
            params.pushMap("appShortcutAction", ShortcutMapper.INSTANCE.encode(action));
        }
        return params;
    }
}
