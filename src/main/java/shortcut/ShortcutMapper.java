package shortcut;

import com.tencent.mtt.hippy.common.HippyMap;

/**
 * The form a shortcut action takes for the JS app.
 */
public final class ShortcutMapper {
    public static final ShortcutMapper INSTANCE = new ShortcutMapper();

    private ShortcutMapper() {
    }

    public HippyMap encode(ShortcutAction action) {
        HippyMap map = new HippyMap();
        map.pushString("action", action.action);
        map.pushString("requestId", action.requestId);
        return map;
    }
}
