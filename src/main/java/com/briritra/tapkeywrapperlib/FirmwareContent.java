package com.briritra.tapkeywrapperlib;

/**
 * Mutable binary content of one firmware build, mirroring the SDK's FirmwareContent. Every field is
 * unset (null or 0) until its setter runs.
 */
public class FirmwareContent {

    private String firmwareInfoId;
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

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(byte[] fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    /**
     * The array is returned and stored by reference, so changing it changes this object.
     */
    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }
}
