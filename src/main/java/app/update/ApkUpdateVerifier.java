/*
 * Decides whether a downloaded APK may replace the installed app. verify runs a fixed chain of
 * checks and stops at the first that fails: the file exists and is non-empty, the archive parses,
 * the package name is the same, the installed package is readable, the version code is newer than
 * the installed one and equal to the candidate's, and the signer hash sets are non-empty and
 * equal. It returns an ApkVerificationResult carrying the error code for that check. Both package
 * reads use the PackageManager of the application context taken at construction.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ApkUpdateVerifier {
    public final Context context;
    public final PackageManager packageManager;

    public ApkUpdateVerifier(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
    }

    public static final CharSequence formatByte(byte value) {
        // Formats a byte as two lowercase hex digits; a negative byte is shown unsigned, so -1
        // gives "ff".
        String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
        return hex;
    }

    public final PackageInfo getApkPackageInfo(File apkFile) {
        PackageManager packageManager;
        packageManager = this.packageManager;
        // The flags request both signing-certificate and legacy signature data on API 28+. A null
        // result means the archive could not be parsed, which verify reports as APK_PARSE_FAILED.
        return packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageInfoFlags.getPackageInfoFlags(Build.VERSION.SDK_INT));
    }

    /** Returns null when the installed package cannot be read. */
    public final PackageInfo getInstalledPackageInfo() {
        PackageManager packageManager;
        int sdkInt = Build.VERSION.SDK_INT;
        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
        int flags = sdkInt >= 28 ? 134217728 : 64;
        // Any throwable, not only a missing package, makes this return null, which verify reports
        // as INSTALLED_PACKAGE_MISSING.
        try {
            packageManager = this.packageManager;
            return packageManager.getPackageInfo(this.context.getPackageName(), flags);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public final long getVersionCode(PackageInfo info) {
        // Before API 28 only the int versionCode is read.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    public final Set<String> getSignatureHashes(PackageInfo info) {
        try {
            Signature[] signingCertificateHistory;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) {
                    return SetsKt.emptySet();
                }
                // With several signers, the current contents signers are used; otherwise the
                // certificate history is used, including earlier rotated certificates. Both
                // packages are hashed the same way, so their histories must match exactly.
                signingCertificateHistory = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
            } else {
                signingCertificateHistory = info.signatures;
            }
            // A missing array becomes an empty set, which verify treats as SIGNATURE_MISSING.
            Signature[] signatureArr = signingCertificateHistory == null ? new Signature[0] : signingCertificateHistory;
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            for (Signature signature : signatureArr) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                Intrinsics.checkNotNull(digest);
                // The empty separator, prefix and postfix with limit -1 join every byte, so each
                // 32-byte SHA-256 digest becomes one 64-character hex string.
                linkedHashSet.add(kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> formatByte((Byte) value)));
            }
            return linkedHashSet;
        } catch (Throwable throwable) {
            // Checked exceptions, such as an unavailable digest algorithm, are rethrown unchanged
            // without being declared.
            throw sneakyThrow(throwable);
        }
    }

    public final ApkVerificationResult verify(File apkFile, UpdateCandidate candidate) {
        Intrinsics.checkNotNullParameter(apkFile, "apkFile");
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        // An empty file counts as missing.
        if (!apkFile.isFile() || apkFile.length() <= 0) {
            // Mask 28 gives the result the defaults version code -1, an empty name and no
            // mismatch, because no version has been read yet.
            return new ApkVerificationResult(false, "APK_MISSING", 0L, null, false, 28, null);
        }
        PackageInfo apkPackageInfo = getApkPackageInfo(apkFile);
        if (apkPackageInfo == null) {
            return new ApkVerificationResult(false, "APK_PARSE_FAILED", 0L, null, false, 28, null);
        }
        if (!Intrinsics.areEqual(apkPackageInfo.packageName, this.context.getPackageName())) {
            return new ApkVerificationResult(false, "PACKAGE_MISMATCH", 0L, null, false, 28, null);
        }
        PackageInfo installedPackageInfo = getInstalledPackageInfo();
        if (installedPackageInfo == null) {
            return new ApkVerificationResult(false, "INSTALLED_PACKAGE_MISSING", 0L, null, false, 28, null);
        }
        long versionCode = getVersionCode(apkPackageInfo);
        // An equal version counts as not newer: with installed 42 and APK 42 the result is
        // VERSION_NOT_NEWER.
        if (versionCode <= getVersionCode(installedPackageInfo)) {
            // Mask 24 keeps the version code just read and defaults only the name and the mismatch
            // flag.
            return new ApkVerificationResult(false, "VERSION_NOT_NEWER", versionCode, null, false, 24, null);
        }
        if (versionCode != candidate.getVersionCode()) {
            return new ApkVerificationResult(false, "VERSION_CODE_MISMATCH", versionCode, null, false, 24, null);
        }
        Set<String> signatureHashes = getSignatureHashes(apkPackageInfo);
        Set<String> installedSignatureHashes = getSignatureHashes(installedPackageInfo);
        if (signatureHashes.isEmpty() || installedSignatureHashes.isEmpty()) {
            return new ApkVerificationResult(false, "SIGNATURE_MISSING", versionCode, null, false, 24, null);
        }
        // Set equality ignores order, but every signer hash must be present on both sides.
        if (!Intrinsics.areEqual(signatureHashes, installedSignatureHashes)) {
            return new ApkVerificationResult(false, "SIGNATURE_MISMATCH", versionCode, null, false, 24, null);
        }
        String versionName = apkPackageInfo.versionName;
        if (versionName == null) {
            versionName = "";
        }
        // A different version name does not fail verification; it only sets displayNameMismatch on
        // a valid result.
        return new ApkVerificationResult(true, null, versionCode, versionName, !Intrinsics.areEqual(versionName, candidate.getDisplayVersionName()), 2, null);
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
