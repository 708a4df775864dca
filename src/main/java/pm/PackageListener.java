package pm;

/**
 * Told about each package the package manager installs.
 */
public interface PackageListener {
    /** An installed package was replaced by another version. */
    void onPackageChanged(String pkg);

    /** A package was installed for the first time. */
    void onPackageAdded(String pkg);
}
