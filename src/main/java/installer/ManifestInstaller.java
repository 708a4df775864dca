/*
 * Handles packages laid out as manifest.json plus dist/vendor.js and dist/index.js. prepare
 * verifies the package signature, reads manifest.json from the zip, and validates its name,
 * package, versionName, versionCode and icon fields into an InstallInfo before comparing against
 * any installed record. install unzips the package and renames the extracted tree into a numbered
 * slot per package under the app directory. Failures surface as InstallException codes, with 108
 * for missing or invalid manifest fields.
 */
package installer;

import android.text.TextUtils;

import com.veltenia.sign.TpkSig;
import com.talterio.toolkit.utils.ConvertUtils;
import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;
import install.InstallException;
import model.InstallInfo;
import signing.ErrorMessages;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manifest 格式安装包安装器
 * <p>支持新格式：
 * <ul>
 *   <li>manifest.json：应用清单配置</li>
 *   <li>dist/vendor.js</li>
 *   <li>dist/index.js</li>
 * </ul>
 * 准备过程会从 manifest.json 中提取版本信息和配置。</p>
 */
public final class ManifestInstaller extends BaseInstaller {

    /**
     * Needs two or more dot-separated segments, each starting with a letter and followed only by
     * letters, digits or underscores: "com.demo_app" matches, while "demo", "1com.app" and
     * "com..app" do not.
     */
    public static final Pattern PACKAGE_NAME_PATTERN =
            Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*\\.)+[a-zA-Z][a-zA-Z0-9_]*$");

    @Override
    public InstallInfo prepare(File srcFile) {
        L.logDF("prepare...");
        // Order matters: checkInstalled at the end needs the signature, package name and version
        // code already set on info.
        InstallInfo info = new InstallInfo();
        info.setSrcFile(srcFile);
        L.logD("get sign start");
        // 验证签名
        info.setSignature(verifyTpkSignature(srcFile));
        L.logD("get sign end");
        // 获取应用信息
        JSONObject manifest = readManifest(srcFile);

        String appName = parseAppName(manifest);
        info.setAppName(appName);
        String packageName = parsePackageName(manifest);
        info.setPackageName(packageName);
        String versionName = parseVersionName(manifest);
        info.setVersionName(versionName);
        int versionCode = parseVersionCode(manifest);
        info.setVersionCode(versionCode);
        // The icon resolves under "dist", so an icon value "img/a.png" must exist in the zip as
        // "dist/img/a.png".
        String iconPath = parseIconPath(srcFile, manifest, "dist");
        info.setIconPath(iconPath);

        // 检测已安装应用
        checkInstalled(info);
        return info;
    }

    @Override
    public void install(InstallInfo info, File appDir) {
        L.logDF("install...");
        File dstFile = info.getSrcFile();
        File sourceDir = extractArchive(dstFile);
        info.setSourceDir(sourceDir);
        // Slots alternate: if the recorded code path for this package ends in "1", the new copy
        // goes to "2". With no record, an empty path or any other ending, it goes to "1".
        String installPath = EsPackageDB.getInstance().getRecordDao().getAppCodePathByPackage(info.getPackageName());
        String pathEnd = "1";
        if (!TextUtils.isEmpty(installPath) && installPath.endsWith("1")) {
            pathEnd = "2";
        }

        final File dstDir = new File(appDir, info.getPackageName() + "/" + pathEnd);
        // Old contents of the chosen slot are deleted and the directory is recreated before the
        // extracted tree is renamed onto it; a failed rename raises code 112.
        if (dstDir.exists()) {
            FileUtils.delete(dstDir);
        }
        FileUtils.createOrExistsDir(dstDir);
        info.setInstallDir(dstDir);
        if (!info.getSourceDir().renameTo(dstDir)) {
            throw new InstallException(112, "系统错误");
        }
    }

    /** 检测是否为新格式安装包 */
    @Override
    public boolean matches(ZipFile zipFile) {
        return zipFile.getEntry("manifest.json") != null
                && zipFile.getEntry("dist/vendor.js") != null
                && zipFile.getEntry("dist/index.js") != null;
    }

    /** 检查已安装应用版本。 */
    public final void checkInstalled(InstallInfo info) {
        L.logDF("check installed...");
        // Without a record there is nothing to check. With one, the stored signature must match
        // byte for byte, and a lower versionCode is refused with code 110, while an equal one
        // passes.
        AppRecord record = EsPackageDB.getInstance().getRecordDao().get(info.getPackageName());
        if (record != null) {
            verifySignature(record.signatureSha256, info.getSignature());
            // 版本比较
            if (info.getVersionCode() < record.versionCode) {
                throw new InstallException(110, "已安装更高版本应用");
            }
        }
    }

    /** 验证签名是否匹配 */
    public final void verifySignature(byte[] srcSign, byte[] dstSign) {
        // Null on either side or differing lengths fail at once; otherwise the first differing
        // byte raises code 109.
        if (srcSign == null || dstSign == null || srcSign.length != dstSign.length) {
            throw new InstallException(109, "签名不匹配");
        }

        for (int i = 0; i < srcSign.length; i++) {
            if (srcSign[i] != dstSign[i]) {
                throw new InstallException(109, "签名不匹配");
            }
        }
    }

    /** 读取并解析 Manifest */
    public final JSONObject readManifest(File appFile) {
        try (ZipFile zipFile = new ZipFile(appFile)) {
            ZipEntry manifestEntry = zipFile.getEntry("manifest.json");
            if (manifestEntry == null) {
                throw new InstallException(106, "解析manifest失败");
            }
            String manifestStr = ConvertUtils.inputStream2String(zipFile.getInputStream(manifestEntry), "UTF-8");
            return new JSONObject(manifestStr);
        } catch (Exception e) {
            L.logEF("getManifest", e);
            // InstallExceptions, such as the missing-entry 106 above, are rethrown unchanged; any
            // other error, such as IO or malformed JSON, becomes code 107 carrying its message.
            if (!(e instanceof InstallException)) {
                throw new InstallException(107, "解析manifest失败 " + e.getMessage());
            }
            throw (InstallException) e;
        }
    }

    /** 获取必需的整型字段 */
    public final int getRequiredInt(JSONObject manifest, String field) {
        try {
            // org.json throws JSONException for an absent key or a value it cannot coerce to int;
            // both cases become code 108 naming the field.
            return manifest.getInt(field);
        } catch (JSONException e) {
            throw new InstallException(108, "找不到" + field);
        }
    }

    /** 获取必需的字符串字段 */
    public final String getRequiredString(JSONObject manifest, String field) {
        try {
            return manifest.getString(field);
        } catch (JSONException e) {
            throw new InstallException(108, "找不到" + field);
        }
    }

    /** 验证 TPK 签名 */
    public final byte[] verifyTpkSignature(File srcFile) {
        try {
            // A nonzero result is logged with its ErrorMessages text and raised as code 104 with
            // the raw value appended. In the catch, an InstallException passes through unchanged
            // and any other Throwable is wrapped as code 104 with its message.
            int ret = TpkSig.verify(srcFile.getAbsolutePath());
            if (ret != 0) {
                L.logEF("验签失败:" + ErrorMessages.getMessage(ret));
                throw new InstallException(104, "签名验证失败 " + ret);
            }
            TpkSig.getSigningBlock(srcFile.getAbsolutePath());
        } catch (Throwable throwable) {
            if (!(throwable instanceof InstallException)) {
                throw new InstallException(104, "签名验证失败 " + throwable.getMessage());
            }
            throw (InstallException) throwable;
        }
        throw new InstallException(104, "应用未签名");
    }

    /** 解析应用名称 */
    public final String parseAppName(JSONObject manifest) {
        String appName = getRequiredString(manifest, "name");
        // Rejects null, empty and whitespace-only names, but returns the name untrimmed, so "  App
        // " keeps its spaces.
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(appName.trim())) {
            throw new InstallException(108, "appName不能为空");
        }

        return appName;
    }

    /** 解析图标路径并校验存在性 */
    public final String parseIconPath(File srcFile, JSONObject manifest, String assetsPath) {
        String icon = getRequiredString(manifest, "icon");
        // A leading slash is added when missing, so "img/a.png" and "/img/a.png" both become
        // "/img/a.png".
        if (TextUtils.isEmpty(icon)) {
            throw new InstallException(108, "icon不能为空");
        } else if (!icon.startsWith("/")) {
            icon = "/" + icon;
        }
        try (ZipFile zipFile = new ZipFile(srcFile)) {
            String iconPath;
            // With no assetsPath the slash is stripped again to name a root-level entry; otherwise
            // assetsPath is prefixed, giving "dist/img/a.png".
            if (TextUtils.isEmpty(assetsPath)) {
                iconPath = icon.substring(1); // 去除开头的斜杠
            } else {
                iconPath = assetsPath + icon;
            }

            ZipEntry iconFile = zipFile.getEntry(iconPath);
            if (iconFile == null) {
                throw new InstallException(108, "icon不存在 " + iconPath);
            }
            return iconPath;
        } catch (IOException e) {
            L.logEF("parseIcon", e);
            return null;
        }
    }

    /** 解析包名并校验格式 */
    public final String parsePackageName(JSONObject manifest) {
        String packageName = getRequiredString(manifest, "package");
        if (TextUtils.isEmpty(packageName)) {
            throw new InstallException(108, "packageName不能为空");
        }

        // Allowed lengths run from 3 to 255 inclusive, and both length checks come before the
        // pattern check.
        if (packageName.length() < 3) {
            throw new InstallException(108, "packageName长度不能小于3");
        }

        if (packageName.length() > 255) {
            throw new InstallException(108, "packageName长度不能大于255");
        }

        // 校验包名格式：必须包含至少两段，每段以字母开头
        if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
            throw new InstallException(108,
                    "packageName格式错误：必须包含至少两段，每段以字母开头，只能包含字母、数字、英文下划线和英文点号");
        }

        return packageName;
    }

    /** 解析版本码 */
    public final int parseVersionCode(JSONObject manifest) {
        int versionCode = getRequiredInt(manifest, "versionCode");
        // Zero and negative values are rejected, so the smallest accepted versionCode is 1.
        if (versionCode <= 0) {
            throw new InstallException(108, "versionCode必须大于等于1");
        }
        return versionCode;
    }

    /** 解析版本名 */
    public final String parseVersionName(JSONObject manifest) {
        // Surrounding whitespace is trimmed; an empty or blank versionName is accepted.
        return getRequiredString(manifest, "versionName").trim();
    }
}
