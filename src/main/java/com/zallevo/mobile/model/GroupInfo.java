package com.zallevo.mobile.model;

/**
 * One group the lock belongs to, as the lock reports it.
 */
public class GroupInfo {

    private final byte[] id;
    private final Long rclSerialNo;
    private final Integer membershipSequenceNo;

    public GroupInfo(byte[] id, Long rclSerialNo, Integer membershipSequenceNo) {
        this.id = id;
        this.rclSerialNo = rclSerialNo;
        this.membershipSequenceNo = membershipSequenceNo;
    }
}
