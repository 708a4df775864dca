/*
 * Supplies the static hooks that the default DlnaListener forwards its callbacks to.
 */
package dlna;

public abstract class ListenerNotifier
{
    // Default callbacks do nothing.
    public static void notifyStart(DlnaListener dlnaListener) {}

    public static void notifyStop(DlnaListener dlnaListener) {}
}
