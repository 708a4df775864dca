/*
 * Holds the log store settings: directory, user id, size and age limits, and the encryption key
 * and IV. The Builder collects values in friendlier units. build copies every value onto a fresh
 * LoganConfig through the static apply helpers and their setters. A config counts as usable only
 * when isValid holds. writeIntervalMillis is not set by the Builder and keeps its default of 500.
 */
package com.lorvirel.dradelor.logan;

import android.text.TextUtils;

public class LoganConfig {
    public String directory;
    public String userId;
    /**
     * The defaults are 10485760 bytes per file, 604800000 ms (7 days) of retention and 52428800
     * bytes in total.
     */
    public long maxFileSize = 10 * 1024 * 1024L;
    public long retentionMillis = 7 * 24 * 60 * 60 * 1000L;
    public long writeIntervalMillis = 500;
    public long maxTotalSize = 50 * 1024 * 1024L;
    public byte[] encryptKey;
    public byte[] encryptIv;


    public static final class Builder {
        public String directory;
        public String userId;
        public long maxFileSize = 10 * 1024 * 1024L;
        public long retentionMillis = 7 * 24 * 60 * 60 * 1000L;
        public long maxTotalSize = 50 * 1024 * 1024L;
        public byte[] encryptKey;
        public byte[] encryptIv;


        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }


        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }


        /**
         * Takes megabytes, unlike setMaxTotalSize, which takes bytes; for example, 10 becomes
         * 10485760. Zero or negative values are accepted without a check.
         */
        public Builder setMaxFileSize(long sizeMb) {
            this.maxFileSize = sizeMb * 1024 * 1024;
            return this;
        }


        /**
         * Stored as given, in bytes, with no unit conversion.
         */
        public Builder setMaxTotalSize(long maxTotalSize) {
            this.maxTotalSize = maxTotalSize;
            return this;
        }


        public Builder setRetentionDays(long days) {
            // The arithmetic is done in long because days is long, so 7 gives 604800000 ms without
            // int overflow.
            this.retentionMillis = days * 24 * 60 * 60 * 1000;
            return this;
        }


        /**
         * Keeps the caller's array reference; the key and IV arrays are not copied here.
         */
        public Builder setEncryptKey(byte[] encryptKey) {
            this.encryptKey = encryptKey;
            return this;
        }


        public Builder setEncryptIv(byte[] encryptIv) {
            this.encryptIv = encryptIv;
            return this;
        }


        /**
         * Every Builder value is applied, nulls included, so an unset directory, userId, key or IV
         * stays null and makes isValid return false.
         */
        public LoganConfig build() {
            LoganConfig config = new LoganConfig();
            applyDirectory(config, this.directory);
            applyUserId(config, this.userId);
            applyMaxFileSize(config, this.maxFileSize);
            applyMaxTotalSize(config, this.maxTotalSize);
            applyRetention(config, this.retentionMillis);
            applyEncryptKey(config, this.encryptKey);
            applyEncryptIv(config, this.encryptIv);
            return config;
        }
    }


    public static void applyDirectory(LoganConfig config, String value) {
        config.setDirectory(value);
    }


    public static void applyUserId(LoganConfig config, String value) {
        config.setUserId(value);
    }


    public static void applyMaxFileSize(LoganConfig config, long value) {
        config.setMaxFileSize(value);
    }


    public static void applyMaxTotalSize(LoganConfig config, long value) {
        config.setMaxTotalSize(value);
    }


    public static void applyRetention(LoganConfig config, long value) {
        config.setRetentionMillis(value);
    }


    public static void applyEncryptKey(LoganConfig config, byte[] value) {
        config.setEncryptKey(value);
    }


    public static void applyEncryptIv(LoganConfig config, byte[] value) {
        config.setEncryptIv(value);
    }


    /**
     * Fields start at their declared defaults; directory, userId, key and IV are null until set.
     */
    public LoganConfig() {
    }


    public final void setDirectory(String directory) {
        this.directory = directory;
    }


    public final void setRetentionMillis(long retentionMillis) {
        this.retentionMillis = retentionMillis;
    }


    public final void setEncryptIv(byte[] encryptIv) {
        this.encryptIv = encryptIv;
    }


    public final void setEncryptKey(byte[] encryptKey) {
        this.encryptKey = encryptKey;
    }


    public final void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }


    public final void setMaxTotalSize(long maxTotalSize) {
        this.maxTotalSize = maxTotalSize;
    }


    public final void setUserId(String userId) {
        this.userId = userId;
    }


    /**
     * Requires a non-empty directory and user id and a non-null key and IV. The sizes and
     * retention are not checked here.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(directory)
                && !TextUtils.isEmpty(userId)
                && encryptKey != null
                && encryptIv != null;
    }

}
