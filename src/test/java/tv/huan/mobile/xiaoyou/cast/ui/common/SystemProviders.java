package tv.huan.mobile.xiaoyou.cast.ui.common;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.huan.mobile.xiaoyou.cast.App;

import java.lang.reflect.Field;

/**
 * Plays the system's part that Robolectric leaves out: creates the manifest's startup provider
 * for this test's App, which initializes WorkManager as on a device; and forgets what the
 * process-wide singletons kept from an earlier test's App.
 */
public final class SystemProviders {
    private SystemProviders() {
    }

    public static void install() throws Exception {
        // The singletons still hold the previous test's App. (SPUtils now reads the running App's
        // settings itself; App.onCreate picks its stage again.)
        ((App) RuntimeEnvironment.getApplication()).initPolicyHandler();
        reset(WorkManagerImpl.class, "sDefaultInstance");
        reset(WorkManagerImpl.class, "sDelegatedInstance");
        reset(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "tv.huan.mobile.xiaoyou.cast.androidx-startup");
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
