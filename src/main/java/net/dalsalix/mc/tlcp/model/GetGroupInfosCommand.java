package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * Asks the lock for the groups it knows.
 */
public class GetGroupInfosCommand extends Command
{
    private final boolean includeRclSerialNo;
    private final boolean includeMembershipSequenceNo;

    /**
     * @param includeRclSerialNo          Ask for each group's 48-bit RCL serial number.
     * @param includeMembershipSequenceNo Ask for each group's 16-bit membership sequence number.
     */
    public GetGroupInfosCommand(Integer requestId, boolean includeRclSerialNo, boolean includeMembershipSequenceNo)
    {
        super(requestId);
        this.includeRclSerialNo = includeRclSerialNo;
        this.includeMembershipSequenceNo = includeMembershipSequenceNo;
    }

    public boolean isIncludeRclSerialNo()
    {
        return includeRclSerialNo;
    }

    public boolean isIncludeMembershipSequenceNo()
    {
        return includeMembershipSequenceNo;
    }

    /**
     * Extra data of the answer (response type 8).
     */
    public static class ResponseData
    {
        private final List<GroupInfo> groupInfos;

        public ResponseData(List<GroupInfo> groupInfos)
        {
            this.groupInfos = groupInfos;
        }

        public List<GroupInfo> getGroupInfos()
        {
            return groupInfos;
        }

        public static class GroupInfo
        {
            private final byte[] id;
            private final Long rclSerialNo;
            private final Integer membershipSequenceNo;

            /**
             * @param rclSerialNo          The 48-bit field, null if absent.
             * @param membershipSequenceNo The 16-bit field, null if absent.
             */
            public GroupInfo(byte[] id, Long rclSerialNo, Integer membershipSequenceNo)
            {
                this.id = id;
                this.rclSerialNo = rclSerialNo;
                this.membershipSequenceNo = membershipSequenceNo;
            }

            public byte[] getId()
            {
                return id;
            }

            public Long getRclSerialNo()
            {
                return rclSerialNo;
            }

            public Integer getMembershipSequenceNo()
            {
                return membershipSequenceNo;
            }
        }
    }
}
