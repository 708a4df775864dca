/*
 * Supplies the current time in milliseconds through one method, so callers can pass in a different
 * clock. Companion.systemClock holds the shared instance backed by System.currentTimeMillis. The
 * interface's instance field points at the same Companion.
 */
package canvas2d;

public interface Clock {
    public static final Companion instance = Companion.instance;

    long nowMillis();

    public static final class Companion {
        public static final Companion instance = new Companion();
        public static final Clock systemClock = SystemClock2.INSTANCE;

        // Clock backed by System.currentTimeMillis
        private static final class SystemClock2 implements Clock, kotlin.jvm.internal.FunctionAdapter {
            public static final SystemClock2 INSTANCE = new SystemClock2();

            SystemClock2() {
            }

            @Override
            public final long nowMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public final boolean equals(Object other) {
                // Two clocks are equal only when both also expose a function delegate and the
                // delegates are equal, so a Clock implemented another way never equals this one.
                if ((other instanceof Clock) && (other instanceof kotlin.jvm.internal.FunctionAdapter)) {
                    return kotlin.jvm.internal.Intrinsics.areEqual(getFunctionDelegate(), ((kotlin.jvm.internal.FunctionAdapter) other).getFunctionDelegate());
                }
                return false;
            }

            @Override
            public final kotlin.Function getFunctionDelegate() {
                // A new reference object is built on each call, so equals and hashCode rest on the
                // reference's own equality, not on identity.
                return new kotlin.jvm.internal.FunctionReferenceImpl(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
            }

            @Override
            public final int hashCode() {
                return getFunctionDelegate().hashCode();
            }
        }

        public final Clock getSystemClock() {
            return systemClock;
        }
    }
}
