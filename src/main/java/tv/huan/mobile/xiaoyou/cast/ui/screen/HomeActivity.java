/*
 * Hosts the Hippy app that forms the home screen and forwards app shortcut actions to it.
 * onAppLoad sets the layout, builds initial parameters from shortcutHandler, creates the AppHost
 * into hippyEngine and loads the app package into a container. Once the app has loaded,
 * onAppLoaded removes the initial shortcut key and replays any pending action. Shortcuts parsed
 * from the intents in onCreate and onNewIntent become "onAppShortcutAction" events only while
 * hippyEngine exists. Back presses go to the app first, and onDestroy tears the engine down and
 * clears the field.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.common.HippyMap;

import app.load.AppHost;
import app.load.AppLoadIntent;

import shortcut.ShortcutAction;
import shortcut.ShortcutHandler;
import shortcut.ShortcutMapper;

import app.media2.StatusBarStyler;

import tv.huan.mobile.xiaoyou.cast.R;
import tv.huan.mobile.xiaoyou.cast.ui.common.BaseCheckUserPolicyActivity;

public final class HomeActivity extends BaseCheckUserPolicyActivity {
    public boolean useCustomLayout;
    public AppHost hippyEngine;
    public final ShortcutHandler shortcutHandler;

    public HomeActivity() {
        this.shortcutHandler = new ShortcutHandler();
    }

    public static final void moveToBackStack(HomeActivity homeActivity) {
        L.logIF("enter back stack");
        homeActivity.moveTaskToBack(false);
    }

    /** Runs once the Hippy app is loaded: drops the initial shortcut parameter and replays a pending shortcut. */
    public static final void onAppLoaded(HippyMap hippyMap, HomeActivity homeActivity) {
        if (hippyMap != null) {
            hippyMap.remove("appShortcutAction");
        }
        // takePending returns null when nothing is waiting; a non-null action is dispatched now
        // that hippyEngine has been set.
        ShortcutAction takePending = homeActivity.shortcutHandler.takePending();
        if (takePending != null) {
            homeActivity.dispatchShortcut(takePending);
        }
    }

    public final void applyWindowStyle() {
        setContentView(useCustomLayout ? R.layout.activity_home_custom : R.layout.activity_home);
        // A status bar colour of 0 is fully transparent.
        StatusBarStyler.create().setLightStatusBar(true).setStatusBarColor(0).setStatusBarTinted(true).build().apply(getWindow());
    }

    public final void dispatchShortcut(ShortcutAction action) {
        AppHost engine = hippyEngine;
        if (engine != null) {
            // Without an engine the action is dropped here; ShortcutMapper encodes it into the
            // event payload.
            engine.sendEvent("onAppShortcutAction", ShortcutMapper.INSTANCE.encode(action));
        }
    }

    @Override
    public void onBackPressed() {
        AppHost engine = hippyEngine;
        boolean handled;
        if (engine != null) {
            HomeActivity activity = this;
            // The callback lets the app move the task to the back instead of finishing; when the
            // app reports the press as handled, the default finish is skipped.
            handled = engine.handleBackPress(() -> moveToBackStack(activity));
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        L.logD("exit");
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // This runs on a new instance before super.onCreate, so hippyEngine is still null and
        // dispatchShortcut sends nothing at this point.
        ShortcutAction parse = shortcutHandler.parse(getIntent());
        if (parse != null) {
            dispatchShortcut(parse);
        }
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        L.logD("destroy");
        AppHost engine = hippyEngine;
        if (engine != null) {
            engine.destroy();
        }
        // Cleared so that a later back press or shortcut sees no engine and takes the fallback
        // path.
        hippyEngine = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
        ShortcutAction parse = shortcutHandler.parse(intent);
        if (parse != null) {
            dispatchShortcut(parse);
        }
    }

    @Override
    public void onAppLoad() {
        applyWindowStyle();
        HippyMap createInitialParams = shortcutHandler.createInitialParams();
        AppHost appHost = hippyEngine = new AppHost(this);
        AppLoadIntent build = AppLoadIntent.builder().setPackageName("es.xiaoyou.cast.mobile").build();
        // With the custom layout the app goes into hippy_container; otherwise it goes into the
        // window's content root.
        int containerId = useCustomLayout ? R.id.hippy_container : android.R.id.content;
        HomeActivity activity = this;
        appHost.loadApp((ViewGroup) findViewById(containerId), build, createInitialParams, () -> onAppLoaded(createInitialParams, activity));
    }
}
