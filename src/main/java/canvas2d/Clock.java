package canvas2d;

/**
 * Source of wall-clock time in milliseconds. Being an interface, it can be replaced where fixed
 * times are needed.
 */
public interface Clock {
    public static final Companion instance = Companion.instance;

    long nowMillis();

    public static final class Companion {
        public static final Companion instance = new Companion();
        /**
         * Shared instance backed by System.currentTimeMillis, so its values can jump when the
         * system clock is changed.
         */
        public static final Clock systemClock = SystemClock2.INSTANCE;

        // Clock backed by System.currentTimeMillis
        private static final class SystemClock2 implements Clock, y9.h_2 {
            public static final SystemClock2 INSTANCE = new SystemClock2();

            SystemClock2() {
            }

            @Override
            public final long nowMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public final boolean equals(Object other) {
                // Equality goes through the function reference, so any clock that is a reference
                // to System.currentTimeMillis compares equal. hashCode follows the same reference.
                if ((other instanceof Clock) && (other instanceof y9.h_2)) {
                    return y9.l_2.a(a(), ((y9.h_2) other).a());
                }
                return false;
            }

            @Override
            public final h9.b_2 a() {
                return new y9.k_2(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
            }

            @Override
            public final int hashCode() {
                return a().hashCode();
            }
        }

        public final Clock getSystemClock() {
            return systemClock;
        }
    }
}
