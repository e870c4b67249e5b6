/*
 * A snapshot of a lock's reported state. All 22 fields are final and set once in the constructor,
 * and the class declares no getters or other logic. Values are taken positionally, in the order of
 * the constructor's parameter list. Arrays and Dates are kept as passed.
 */
package com.zallevo.mobile.model;

import java.util.Date;

/**
 * Snapshot of a lock's state as built by LockUtils from its public state: identity, mode,
 * protocol, revocation list, groups, clock and its skew, measurements, firmware and binding.
 */
public class LockState {

    /**
     * Stored by reference: the byte array given to the constructor is not copied, so later writes
     * by the caller show up here.
     */
    private final byte[] lockId;
    private final String readableUid;
    private final int lockMode;
    private final String protocolVersionHex;
    private final int protocolVersion;
    private final long rclSerialNo;
    private final GroupInfo[] groupInfos;
    private final Date lockTime;
    private final long clockSkewMillis;
    private final boolean clockSkewTimeIsServerTime;
    /**
     * The temperature and battery readings are boxed Doubles, so null can be stored for a value
     * that was not given. The primitive fields always hold a number.
     */
    private final Double temperature;
    private final Double batteryVoltage;
    private final Double batteryWarningLevel;
    private final String fwBuildString;
    private final String modelName;
    private final String deviceSerialNo;
    private final boolean hasPushRecords;
    /**
     * This flag is stored as given; nothing in this class compares it with clockSkewMillis.
     */
    private final boolean clockSkewTooLarge;
    private final Integer manufacturerId;
    private final String fwType;
    private final int fwVersion;
    private final boolean isBound;

    /**
     * Several arguments of the same type sit side by side, such as the three Doubles temperature,
     * batteryVoltage and batteryWarningLevel, or the booleans hasPushRecords and
     * clockSkewTooLarge. A swapped pair therefore compiles without error, and call sites must
     * follow this exact order.
     */
    public LockState(byte[] lockId, String readableUid, int lockMode, String protocolVersionHex, int protocolVersion,
                     long rclSerialNo, GroupInfo[] groupInfos, Date lockTime, long clockSkewMillis,
                     boolean clockSkewTimeIsServerTime, Double temperature, Double batteryVoltage,
                     Double batteryWarningLevel, String fwBuildString, String modelName, String deviceSerialNo,
                     boolean hasPushRecords, boolean clockSkewTooLarge, Integer manufacturerId, String fwType,
                     int fwVersion, boolean isBound) {
        this.lockId = lockId;
        this.readableUid = readableUid;
        this.lockMode = lockMode;
        this.protocolVersionHex = protocolVersionHex;
        this.protocolVersion = protocolVersion;
        this.rclSerialNo = rclSerialNo;
        // Like lockId, the groupInfos array is kept as passed rather than copied.
        this.groupInfos = groupInfos;
        this.lockTime = lockTime;
        this.clockSkewMillis = clockSkewMillis;
        this.clockSkewTimeIsServerTime = clockSkewTimeIsServerTime;
        this.temperature = temperature;
        this.batteryVoltage = batteryVoltage;
        this.batteryWarningLevel = batteryWarningLevel;
        this.fwBuildString = fwBuildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.hasPushRecords = hasPushRecords;
        this.clockSkewTooLarge = clockSkewTooLarge;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
        this.isBound = isBound;
    }
}
