package app.update;

/** How a verified APK is handed to the system installer. */
public enum InstallRoute {
    SESSION, COMPAT_ACTION_VIEW
}
