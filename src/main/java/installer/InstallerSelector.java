/*
 * Picks the installer for a package file by opening it as a zip and asking each element of
 * INSTALLERS, in array order, whether it matches.
 */
package installer;

import com.talterio.toolkit.utils.log.L;

import install.InstallException;

import java.io.File;
import java.util.zip.ZipFile;

public abstract class InstallerSelector {

    /** 所有支持的安装器 */
    public static final Installer[] INSTALLERS = new Installer[] {
            new V1Installer(),
            new ManifestInstaller()
    };

    /**
     * 检测安装包版本并返回对应的 Installer。
     */
    public static Installer selectInstaller(File srcFile) {
        try (ZipFile zipFile = new ZipFile(srcFile)) {
            // The first match wins, so an archive holding both layouts goes to V1Installer. Errors
            // opening or probing the zip are logged and, like no match, end in InstallException
            // 102.
            for (Installer installer : INSTALLERS) {
                if (installer.matches(zipFile)) {
                    L.logD("Detected format: " + installer.getClass().getSimpleName());
                    return installer;
                }
            }
        } catch (Exception e) {
            L.logWF("select installer failed", e);
        }

        throw new InstallException(102, "安装包损坏");
    }
}
