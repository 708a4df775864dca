/*
 * Performs the lighter Pending-stage setup of toolkit utilities, log level and crash handling,
 * without the analytics, runtime and build logging done in the Accepted stage.
 */
package app.bootstrap;

import android.app.Application;

import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import kotlin.jvm.internal.Intrinsics;

/**
 * PendingInitializer —— Pending 阶段初始化项。
 *
 * 仅初始化基础工具与日志。
 */
public final class PendingInitializer extends AppInitializer {

    public PendingInitializer(Application context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onInitialize() {
        Application context = getContext();

        Utils.init(context);
        // initLogLevel is used here in place of initLogging.
        initLogLevel();
        initCrash(context);

        L.logD("app pending init");
    }
}
