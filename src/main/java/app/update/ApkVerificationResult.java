/*
 * Outcome of ApkUpdateVerifier.verify: validity, an error code on failure, the APK's version code
 * and name, and whether that name differs from the candidate's display name. The mask constructor
 * fills defaults for unset fields: bit 2 clears the error code, bit 4 sets the version code to -1,
 * bit 8 sets the name to empty, and bit 16 clears the mismatch flag. isValid has no default bit.
 * Equality and hashing cover all five fields.
 */
package app.update;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ApkVerificationResult {
    public final boolean isValid;
    /**
     * Null on success.
     */
    public final String errorCode;
    /**
     * Stays -1 when verification failed before the APK's version was read.
     */
    public final long apkVersionCode;
    public final String apkVersionName;
    public final boolean displayNameMismatch;

    public ApkVerificationResult(boolean isValid, String errorCode, long apkVersionCode, String apkVersionName, boolean displayNameMismatch) {
        // The name must be non-null; failure results get an empty name through mask bit 8.
        Intrinsics.checkNotNullParameter(apkVersionName, "apkVersionName");
        this.isValid = isValid;
        this.errorCode = errorCode;
        this.apkVersionCode = apkVersionCode;
        this.apkVersionName = apkVersionName;
        this.displayNameMismatch = displayNameMismatch;
    }

    public final boolean getDisplayNameMismatch() {
        return this.displayNameMismatch;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final boolean getIsValid() {
        return this.isValid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApkVerificationResult)) {
            return false;
        }
        ApkVerificationResult apkVerificationResult = (ApkVerificationResult) other;
        return this.isValid == apkVerificationResult.isValid && Intrinsics.areEqual(this.errorCode, apkVerificationResult.errorCode) && this.apkVersionCode == apkVerificationResult.apkVersionCode && Intrinsics.areEqual(this.apkVersionName, apkVerificationResult.apkVersionName) && this.displayNameMismatch == apkVerificationResult.displayNameMismatch;
    }

    @Override
    public int hashCode() {
        int hashCode = Boolean.hashCode(this.isValid) * 31;
        String str = this.errorCode;
        return ((((((hashCode + (str == null ? 0 : str.hashCode())) * 31) + Long.hashCode(this.apkVersionCode)) * 31) + this.apkVersionName.hashCode()) * 31) + Boolean.hashCode(this.displayNameMismatch);
    }

    @Override
    public String toString() {
        return "ApkVerificationResult(isValid=" + this.isValid + ", errorCode=" + this.errorCode + ", apkVersionCode=" + this.apkVersionCode + ", apkVersionName=" + this.apkVersionName + ", displayNameMismatch=" + this.displayNameMismatch + ")";
    }

    public ApkVerificationResult(boolean isValid, String errorCode, long apkVersionCode, String apkVersionName, boolean displayNameMismatch, int mask, DefaultConstructorMarker marker) {
        // For example, mask 28 (4+8+16) keeps isValid and errorCode and gives version -1, an empty
        // name and false.
        this(isValid, (mask & 2) != 0 ? null : errorCode, (mask & 4) != 0 ? -1L : apkVersionCode, (mask & 8) != 0 ? "" : apkVersionName, (mask & 16) != 0 ? false : displayNameMismatch);
    }
}
