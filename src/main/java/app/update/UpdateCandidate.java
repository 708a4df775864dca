/*
 * Holds one accepted update offer as an immutable value: version code, display name, download URL,
 * description and channel code. parseCandidate builds it from a server reply and UpdateStateStore
 * rebuilds it from stored preferences. Equality covers all five fields, so two candidates built
 * from the same stored values compare equal.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateCandidate {

    public final long versionCode;
    public final String displayVersionName;
    public final String downloadUrl;
    public final String updateDescription;
    public final String channelCode;

    /**
     * The four strings are checked and throw on null; versionCode is stored as given, with no
     * range check.
     */
    public UpdateCandidate(long versionCode, String displayVersionName, String downloadUrl, String updateDescription, String channelCode) {
        Intrinsics.checkNotNullParameter(displayVersionName, "displayVersionName");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(updateDescription, "updateDescription");
        Intrinsics.checkNotNullParameter(channelCode, "channelCode");

        this.versionCode = versionCode;
        this.displayVersionName = displayVersionName;
        this.downloadUrl = downloadUrl;
        this.updateDescription = updateDescription;
        this.channelCode = channelCode;
    }

    public final String getChannelCode() {
        return this.channelCode;
    }

    public final String getDisplayVersionName() {
        return this.displayVersionName;
    }

    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    public final String getUpdateDescription() {
        return this.updateDescription;
    }

    public final long getVersionCode() {
        return this.versionCode;
    }

    /**
     * Compares the version code first, then the four strings in declaration order, and returns
     * false at the first difference.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateCandidate)) {
            return false;
        }

        UpdateCandidate candidate = (UpdateCandidate) other;

        if (this.versionCode != candidate.versionCode) {
            return false;
        }

        if (!Intrinsics.areEqual(this.displayVersionName, candidate.displayVersionName)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.downloadUrl, candidate.downloadUrl)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.updateDescription, candidate.updateDescription)) {
            return false;
        }

        boolean sameChannel = Intrinsics.areEqual(this.channelCode, candidate.channelCode);
        return sameChannel;
    }

    /**
     * Folds the fields in order with multiplier 31: (((versionHash*31 + name)*31 + url)*31 +
     * description)*31 + channel, with int overflow wrapping.
     */
    public int hashCode() {
        int versionHash = Long.hashCode(this.versionCode);
        return this.channelCode.hashCode() + ((this.updateDescription.hashCode() + ((this.downloadUrl.hashCode() + ((this.displayVersionName.hashCode() + (versionHash * 31)) * 31)) * 31)) * 31);
    }

    public String toString() {
        long version = this.versionCode;
        String displayVersionName = this.displayVersionName;
        String downloadUrl = this.downloadUrl;
        String updateDescription = this.updateDescription;
        String channelCode = this.channelCode;

        // The printed label reads ApkUpdateCandidate rather than the class name.
        return "ApkUpdateCandidate(versionCode=" + version + ", displayVersionName=" + displayVersionName + ", downloadUrl=" + downloadUrl + ", updateDescription=" + updateDescription + ", channelCode=" + channelCode + ")";
    }
}
