/*
 * Holds a downloaded firmware as a mutable bean. FirmwareInfo describes the release and which
 * installed versions it can replace, and FirmwareContent holds the bytes to upload.
 * FirmwarePackage pairs one of each through setters. Every field starts at its Java default, null
 * or 0, until a setter fills it, so readers must allow for unset values.
 */
package com.zallevo.mobile.model;

import java.util.Date;

/**
 * A firmware image with its description, as downloaded from the backend.
 */
public class FirmwarePackage {

    /**
     * Describes a firmware: whom it is for, its version and the lock versions it can upgrade.
     */
    public static class FirmwareInfo {
        /**
         * Boxed, so it can hold null; versionCode and compatibleFromVersion are primitives and
         * read 0 when never set.
         */
        private Integer manufacturerId;
        private String fwType;
        private int versionCode;
        private String versionName;
        /**
         * The lowest installed version code this image accepts as a starting point. Since it is a
         * primitive, an unset value reads as 0, not null.
         */
        private int compatibleFromVersion;
        /**
         * Boxed like manufacturerId, so null can be stored for a release without a level.
         */
        private Integer releaseLevel;
        private String buildString;
        private Date releaseDate;
        private String releaseNotes;

        public Integer getManufacturerId() {
            return manufacturerId;
        }

        public void setManufacturerId(Integer manufacturerId) {
            this.manufacturerId = manufacturerId;
        }

        public String getFwType() {
            return fwType;
        }

        public void setFwType(String fwType) {
            this.fwType = fwType;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public int getCompatibleFromVersion() {
            return compatibleFromVersion;
        }

        public void setCompatibleFromVersion(int compatibleFromVersion) {
            this.compatibleFromVersion = compatibleFromVersion;
        }

        public Integer getReleaseLevel() {
            return releaseLevel;
        }

        public void setReleaseLevel(Integer releaseLevel) {
            this.releaseLevel = releaseLevel;
        }

        public String getBuildString() {
            return buildString;
        }

        public void setBuildString(String buildString) {
            this.buildString = buildString;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public void setReleaseDate(Date releaseDate) {
            this.releaseDate = releaseDate;
        }

        public String getReleaseNotes() {
            return releaseNotes;
        }

        public void setReleaseNotes(String releaseNotes) {
            this.releaseNotes = releaseNotes;
        }
    }

    /**
     * The firmware file: the descriptor sent to the lock before and after the upload, the image
     * and the size of the chunks it is uploaded in.
     */
    public class FirmwareContent {
        private String firmwareInfoId;
        /**
         * Number of bytes per upload chunk, and 0 when unset. For example, a 10,000-byte image
         * with chunkSize 256 splits into 40 chunks: 39 full ones of 256 bytes and a last one of 16
         * bytes.
         */
        private int chunkSize;
        private byte[] fileDescriptor;
        private byte[] firmwareData;

        public String getFirmwareInfoId() {
            return firmwareInfoId;
        }

        public void setFirmwareInfoId(String firmwareInfoId) {
            this.firmwareInfoId = firmwareInfoId;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public void setChunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
        }

        /**
         * Returns the stored array itself, not a copy, so writes by a caller change the package's
         * descriptor.
         */
        public byte[] getFileDescriptor() {
            return fileDescriptor;
        }

        public void setFileDescriptor(byte[] fileDescriptor) {
            this.fileDescriptor = fileDescriptor;
        }

        /**
         * Same as the descriptor: the image array is handed out by reference.
         */
        public byte[] getFirmwareData() {
            return firmwareData;
        }

        public void setFirmwareData(byte[] firmwareData) {
            this.firmwareData = firmwareData;
        }
    }

    /**
     * FirmwareContent is an inner, non-static class, so creating one needs an existing
     * FirmwarePackage, as in pkg.new FirmwareContent().
     */
    private FirmwareInfo info;
    /**
     * Null until setContent is called; getContent then returns the same object, not a copy.
     */
    private FirmwareContent content;

    public FirmwareInfo getInfo() {
        return info;
    }

    public void setInfo(FirmwareInfo info) {
        this.info = info;
    }

    public FirmwareContent getContent() {
        return content;
    }

    public void setContent(FirmwareContent content) {
        this.content = content;
    }
}
