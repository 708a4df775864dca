/*
 * Chooses the Kotlin platform random source from the Android SDK level, which is read once by
 * reflection when SdkVersion is first used. defaultPlatformRandom returns a
 * PlatformThreadLocalRandom when isAtLeastSdk(34) holds and otherwise falls back to the
 * superclass.
 */
package app.compat;

import kotlin.internal.PlatformImplementations;
import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

/** Uses the newer implementation when the SDK level is unknown or at least 34. */
public class SdkAwareFactory extends PlatformImplementations {
    @Override
    public Random defaultPlatformRandom() {
        if (isAtLeastSdk(34)) return new PlatformThreadLocalRandom();
        return super.defaultPlatformRandom();
    }

    public final boolean isAtLeastSdk(int level) {
        Integer sdkInt = SdkVersion.sdkInt;
        // A null level passes every check, so a missing or unreadable SDK level picks the newer
        // branch.
        return sdkInt == null || sdkInt >= level;
    }

    public static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkInt;
        static {
            Integer value = null;
            try {
                Object raw = Class.forName("android.os.Build$VERSION")
                    .getField("SDK_INT")
                    .get(null);
                if (raw instanceof Integer) value = (Integer) raw;
            } catch (Throwable ignored) {
            }
            // Zero, a negative value, a non-Integer field or any reflection failure all leave
            // sdkInt null.
            sdkInt = value != null && value > 0 ? value : null;
        }
    }
}
