/*
 * Sets up the full app environment for the Accepted stage: toolkit utilities, logging, crash
 * handling and Umeng analytics, then runtime and package manager setup and logging of build and
 * encoder info.
 */
package app.bootstrap;

import android.app.Application;

import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import tv.huan.mobile.xiaoyou.cast.module.UmengModule;

import kotlin.jvm.internal.Intrinsics;

/**
 * AcceptedInitializer —— Accepted 阶段初始化项。
 *
 * 初始化工具库、日志与友盟统计等运行环境。
 */
public final class AcceptedInitializer extends AppInitializer {

    public AcceptedInitializer(Application context) {
        super(context);
        // The null check runs only after super has already received the context.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onInitialize() {
        Application context = getContext();

        Utils.init(context);
        initLogging();
        initCrash(context);

        L.logD("app accept init");

        UMConfigure.setLogEnabled(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // preInit is called before init with the same key and channel strings, the order the Umeng
        // SDK expects.
        UMConfigure.preInit(context, "YOUR_UMENG_APP_KEY", "yingyongbao");
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "yingyongbao",
                UMConfigure.DEVICE_TYPE_PHONE, "");
        // UmengModule starts only after UMConfigure.init has been called.
        UmengModule.Companion.startInit(context);

        initRuntime();
        initPackageManager();
        logBuildInfo();
        logEncoderInfo();
    }
}
