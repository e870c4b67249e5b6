package com.briritra.tapkeywrapperlib;

/**
 * Pairs a firmware description with its binary content. Either part may be null.
 */
public class FirmwarePackage {

    private FirmwareInfo info;
    private FirmwareContent content;

    /**
     * Leaves info and content null until the setters are called.
     */
    public FirmwarePackage() {

    }

    /**
     * General constructor.
     * @param info description of this firmware
     * @param content binary content of this firmware
     */
    public FirmwarePackage(FirmwareInfo info, FirmwareContent content) {
        this.info = info;
        this.content = content;
    }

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
