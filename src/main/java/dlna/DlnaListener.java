/*
 * Defines start and stop callbacks, plus a shared default listener, reached through COMPANION,
 * whose callbacks forward themselves to ListenerNotifier's static hooks.
 */
package dlna;

public interface DlnaListener
{
    public static final Companion COMPANION = Companion.INSTANCE;

    void onStart();

    void onStop();


    public static final class Companion {
        public static final Companion INSTANCE = new Companion();
        /**
         * Created once when Companion is initialised, so getDefaultListener always returns this
         * same instance.
         */
        public static final DlnaListener defaultListener = new DlnaListener() {
            @Override
            public void onStart() {
                ListenerNotifier.notifyStart(this);
            }

            @Override
            public void onStop() {
                ListenerNotifier.notifyStop(this);
            }
        };

        public final DlnaListener getDefaultListener() {
            return defaultListener;
        }
    }
}
