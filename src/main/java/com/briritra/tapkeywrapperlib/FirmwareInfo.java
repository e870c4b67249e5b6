/*
 * Mutable description of one firmware build, covering maker id, type, numeric version values,
 * display names and release details. Each field has a bare getter and setter with no checks, so a
 * new instance holds null or 0 until set.
 */
package com.briritra.tapkeywrapperlib;

import java.util.Date;

public class FirmwareInfo {

    /**
     * Integer rather than int, so a missing maker id or release level can be null, while
     * versionCode and compatibleFromVersion read 0 when never set and an unset value can't be told
     * from a real 0.
     */
    private Integer manufacturerId;
    private String fwType;
    private int versionCode;
    private int compatibleFromVersion;
    private Integer releaseLevel;
    private String versionName;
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

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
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

    /**
     * The Date is kept by reference, so mutating it afterwards also changes this object's release
     * date.
     */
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
