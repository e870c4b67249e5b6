package com.zallevo.mobile.model;

/**
 * The groups a lock reports it belongs to.
 */
public class GroupInfos {

    private final GroupInfo[] groupInfos;

    public GroupInfos(GroupInfo[] groupInfos) {
        this.groupInfos = groupInfos;
    }

    public GroupInfo[] getGroupInfos() {
        return groupInfos;
    }
}
