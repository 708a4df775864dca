/*
 * Immutable result of a staging attempt: whether the install was handed to the system, and an
 * error code when it was not. It behaves as a value type, with equals and hashCode over both
 * fields.
 */
package app.update;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class InstallStageResult {
    /**
     * Null on success, and otherwise a code such as INSTALL_STAGE_FAILED.
     */
    public final String errorCode;
    public final boolean submitted;

    public InstallStageResult(boolean submitted, String errorCode) {
        this.submitted = submitted;
        this.errorCode = errorCode;
    }

    public final boolean getSubmitted() {
        return this.submitted;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallStageResult)) {
            return false;
        }
        InstallStageResult installStageResult = (InstallStageResult) other;
        return this.submitted == installStageResult.submitted && Intrinsics.areEqual(this.errorCode, installStageResult.errorCode);
    }

    public int hashCode() {
        int hash = Boolean.hashCode(this.submitted) * 31;
        String errorCode = this.errorCode;
        return hash + (errorCode == null ? 0 : errorCode.hashCode());
    }

    public String toString() {
        return "ApkInstallStageResult(submitted=" + this.submitted + ", errorCode=" + this.errorCode + ")";
    }

    /**
     * Default-argument constructor: mask bit 2 forces errorCode to null. So new
     * InstallStageResult(true, null, 2, null) means success with no error.
     */
    public InstallStageResult(boolean submitted, String errorCode, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(submitted, (mask & 2) != 0 ? null : errorCode);
    }
}
