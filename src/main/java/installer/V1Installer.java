/*
 * Handles older layouts where vendor.android.js and index.android.js sit either at the zip root or
 * under android/. prepare only records the source file. install unzips the package, reshapes the
 * extracted tree into a dist directory holding vendor.js and index.js, then renames it into a
 * numbered slot under the app directory. Failed filesystem renames raise InstallException code
 * 112.
 */
package installer;

import android.text.TextUtils;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.EsPackageDB;

import install.InstallException;
import model.InstallInfo;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * V1 版本安装包安装器
 * <p>支持两种 V1 格式：
 * <ul>
 *   <li>vendor.android.js + index.android.js（根目录）</li>
 *   <li>android/vendor.android.js + android/index.android.js（android 子目录）</li>
 * </ul>
 * 安装过程会将内容统一转换为 dist 目录结构。</p>
 */
public final class V1Installer extends BaseInstaller {

    @Override
    public InstallInfo prepare(File srcFile) {
        L.logDF("prepare...");
        InstallInfo info = new InstallInfo();
        info.setSrcFile(srcFile);
        return info;
    }

    @Override
    public void install(InstallInfo info, File appDir) {
        L.logDF("install V1...");
        File dstFile = info.getSrcFile();
        File sourceDir = extractArchive(dstFile);
        info.setSourceDir(sourceDir);

        // 处理不同的 V1 格式
        File androidDir = new File(sourceDir, "android");
        File vendorJsFile = new File(sourceDir, "vendor.android.js");

        // android/ is checked before the root file, so an archive holding both layouts is
        // converted from android/. If neither is found, the tree is moved unchanged.
        if (androidDir.exists()) {
            // 格式2：android/ 目录 -> 转换为 dist 格式
            L.logD("检测到android目录格式，转换为dist目录");
            moveAndroidToDist(sourceDir);
        } else if (vendorJsFile.exists()) {
            // 格式1：根目录 -> 转换为 dist 格式
            L.logD("检测到根目录格式，转换为dist目录");
            convertRootToDist(sourceDir);
        }

        // Same slot alternation as ManifestInstaller: a recorded code path ending in "1" sends
        // this install to "2", and anything else sends it to "1".
        String installPath = EsPackageDB.getInstance().getRecordDao().getAppCodePathByPackage(info.getPackageName());
        String pathEnd = "1";
        if (!TextUtils.isEmpty(installPath) && installPath.endsWith("1")) {
            pathEnd = "2";
        }

        final File dstDir = new File(appDir, info.getPackageName() + "/" + pathEnd);
        if (dstDir.exists()) {
            FileUtils.delete(dstDir);
        }
        FileUtils.createOrExistsDir(dstDir);
        info.setInstallDir(dstDir);
        if (!info.getSourceDir().renameTo(dstDir)) {
            throw new InstallException(112, "系统错误");
        }
    }

    /**
     * 检测是否为 V1 格式
     * V1格式：
     * 1. 根目录下有 vendor.android.js + index.android.js
     * 2. 或 android/ 目录下有 vendor.android.js + index.android.js
     */
    @Override
    public boolean matches(ZipFile zipFile) {
        // 情况1：根目录格式
        boolean rootFormat = zipFile.getEntry("vendor.android.js") != null
                && zipFile.getEntry("index.android.js") != null;

        // 情况2：android 子目录格式
        boolean androidDirFormat = zipFile.getEntry("android/vendor.android.js") != null
                && zipFile.getEntry("android/index.android.js") != null;

        // Either layout suffices, but both files of a pair must be present, so a lone
        // vendor.android.js does not match.
        return rootFormat || androidDirFormat;
    }

    /**
     * 移动 android 目录内容到 dist，并重命名文件
     */
    public final void moveAndroidToDist(File sourceDir) {
        // dist is deleted first so the android directory can be renamed onto it; afterwards both
        // android-suffixed files must exist inside dist, or renameEntry raises 112.
        File androidDir = new File(sourceDir, "android");
        File distDir = new File(sourceDir, "dist");

        // 删除可能存在的 dist 目录
        FileUtils.delete(distDir);

        // 移动 android 目录到 dist
        if (!androidDir.renameTo(distDir)) {
            throw new InstallException(112, "系统错误");
        }

        // 重命名文件
        renameEntry(distDir, "vendor.android.js", "vendor.js");
        renameEntry(distDir, "index.android.js", "index.js");
    }

    /**
     * 将根目录转换为 dist 目录
     */
    public final void convertRootToDist(File sourceDir) {
        // 先将根目录内容移动到临时目录
        File tempDir = new File(sourceDir.getAbsolutePath() + System.currentTimeMillis());
        // The temporary path is sourceDir's absolute path with the current millisecond time
        // appended. It is cleared and created, then sourceDir itself is renamed onto it.
        FileUtils.delete(tempDir);
        FileUtils.createOrExistsDir(tempDir);

        if (!sourceDir.renameTo(tempDir)) {
            throw new InstallException(112, "系统错误");
        }

        // 创建 dist 目录
        File distDir = new File(sourceDir, "dist");
        // tempDir now holds the whole extracted root; renaming it onto sourceDir/dist below places
        // every extracted file under dist before the two JS files are renamed.
        FileUtils.createOrExistsDir(distDir);

        // 移动内容到 dist
        if (!tempDir.renameTo(distDir)) {
            throw new InstallException(112, "系统错误");
        }

        // 重命名文件
        renameEntry(distDir, "vendor.android.js", "vendor.js");
        renameEntry(distDir, "index.android.js", "index.js");
    }

    /**
     * 重命名目录中的文件
     */
    public final void renameEntry(File dir, String oldName, String newName) {
        File oldFile = new File(dir, oldName);
        File newFile = new File(dir, newName);
        // Raises 112 whenever File.renameTo returns false, for example when oldName does not exist
        // in dir.
        if (!oldFile.renameTo(newFile)) {
            throw new InstallException(112, "系统错误");
        }
    }
}
