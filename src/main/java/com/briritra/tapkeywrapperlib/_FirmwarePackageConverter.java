/*
 * Copies firmware package data field by field between the wrapper's FirmwarePackage, FirmwareInfo
 * and FirmwareContent models and the SDK's nested equivalents, in both directions. Each direction
 * builds fresh target objects and always attaches both an info and a content object. When the
 * source part is null, that object keeps its defaults. Both directions set the same nine info
 * fields and four content fields, so a field added to one model must be added to both mappings.
 */
package com.briritra.tapkeywrapperlib;

/**
 * Internal converter for firmware package models.
 * Converts between wrapper and SDK firmware models.
 */
final class _FirmwarePackageConverter {
    
    private _FirmwarePackageConverter() {
        // Utility class
    }

    /**
     * fp itself must not be null; only its info and content parts may be, and each then becomes a
     * default wrapper object.
     */
    static FirmwarePackage toWrapperPackage(com.zallevo.mobile.model.FirmwarePackage fp) {
        FirmwareInfo info = toWrapperInfo(fp.getInfo());
        FirmwareContent content = toWrapperContent(fp.getContent());
        return new FirmwarePackage(info, content);
    }

    static com.zallevo.mobile.model.FirmwarePackage toSdkPackage(FirmwarePackage fp) {
        // The SDK package is created first because its content object below is an inner-class
        // instance that needs an enclosing package.
        com.zallevo.mobile.model.FirmwarePackage sdkPackage = new com.zallevo.mobile.model.FirmwarePackage();
        
        com.zallevo.mobile.model.FirmwarePackage.FirmwareInfo sdkInfo = 
                new com.zallevo.mobile.model.FirmwarePackage.FirmwareInfo();
        
        FirmwareInfo wrapperInfo = fp.getInfo();
        // A null wrapper info still yields an attached SDK info, just with its fields unset.
        if (wrapperInfo != null) {
            sdkInfo.setManufacturerId(wrapperInfo.getManufacturerId());
            sdkInfo.setFwType(wrapperInfo.getFwType());
            sdkInfo.setVersionCode(wrapperInfo.getVersionCode());
            sdkInfo.setVersionName(wrapperInfo.getVersionName());
            sdkInfo.setCompatibleFromVersion(wrapperInfo.getCompatibleFromVersion());
            sdkInfo.setReleaseLevel(wrapperInfo.getReleaseLevel());
            sdkInfo.setBuildString(wrapperInfo.getBuildString());
            sdkInfo.setReleaseDate(wrapperInfo.getReleaseDate());
            sdkInfo.setReleaseNotes(wrapperInfo.getReleaseNotes());
        }
        sdkPackage.setInfo(sdkInfo);
        
        // The qualified new binds this content to sdkPackage, the same package it is attached to
        // below.
        com.zallevo.mobile.model.FirmwarePackage.FirmwareContent sdkContent = 
                sdkPackage.new FirmwareContent();
        
        FirmwareContent wrapperContent = fp.getContent();
        if (wrapperContent != null) {
            sdkContent.setFirmwareInfoId(wrapperContent.getFirmwareInfoId());
            sdkContent.setChunkSize(wrapperContent.getChunkSize());
            sdkContent.setFileDescriptor(wrapperContent.getFileDescriptor());
            sdkContent.setFirmwareData(wrapperContent.getFirmwareData());
        }
        sdkPackage.setContent(sdkContent);
        
        return sdkPackage;
    }

    /**
     * Never returns null; a null SDK info produces an empty wrapper info.
     */
    private static FirmwareInfo toWrapperInfo(com.zallevo.mobile.model.FirmwarePackage.FirmwareInfo info) {
        FirmwareInfo result = new FirmwareInfo();
        if (info != null) {
            result.setManufacturerId(info.getManufacturerId());
            result.setFwType(info.getFwType());
            result.setVersionCode(info.getVersionCode());
            result.setVersionName(info.getVersionName());
            result.setCompatibleFromVersion(info.getCompatibleFromVersion());
            result.setReleaseLevel(info.getReleaseLevel());
            result.setBuildString(info.getBuildString());
            result.setReleaseDate(info.getReleaseDate());
            result.setReleaseNotes(info.getReleaseNotes());
        }
        return result;
    }

    /**
     * Never returns null; a null SDK content produces an empty wrapper content.
     */
    private static FirmwareContent toWrapperContent(com.zallevo.mobile.model.FirmwarePackage.FirmwareContent content) {
        FirmwareContent result = new FirmwareContent();
        if (content != null) {
            result.setFirmwareInfoId(content.getFirmwareInfoId());
            result.setChunkSize(content.getChunkSize());
            result.setFileDescriptor(content.getFileDescriptor());
            result.setFirmwareData(content.getFirmwareData());
        }
        return result;
    }
}
