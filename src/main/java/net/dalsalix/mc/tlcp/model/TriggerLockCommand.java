package net.dalsalix.mc.tlcp.model;

import com.zallevo.mobile.model.PermissionDetails;

/**
 * Triggers the lock (opens it, or whatever action the key grants), optionally with custom data
 * for the lock. The lock may answer asynchronously.
 */
public class TriggerLockCommand extends Command
{
    private final byte[] customData;

    /**
     * @param customData Data passed to the lock as is, or null.
     */
    public TriggerLockCommand(Integer requestId, byte[] customData)
    {
        super(requestId);
        this.customData = customData;
    }

    public byte[] getCustomData()
    {
        return customData;
    }

    @Override
    public boolean isAllowAsyncResponse()
    {
        return true;
    }

    /**
     * Extra data of the answer (response type 7).
     */
    public static class ResponseData
    {
        private final byte[] customData;
        private final PermissionDetails.TriggerLockActionTypes actionType;
        private final TriggerLockActionDetails actionDetails;

        /**
         * @param customData    Data the lock returns, or null.
         * @param actionType    The action the lock performed, or null if not reported.
         * @param actionDetails Details of that action, or null.
         */
        public ResponseData(byte[] customData, PermissionDetails.TriggerLockActionTypes actionType, TriggerLockActionDetails actionDetails)
        {
            this.customData = customData;
            this.actionType = actionType;
            this.actionDetails = actionDetails;
        }

        public byte[] getCustomData()
        {
            return customData;
        }

        public PermissionDetails.TriggerLockActionTypes getActionType()
        {
            return actionType;
        }

        public TriggerLockActionDetails getActionDetails()
        {
            return actionDetails;
        }

        public static class TriggerLockActionDetails
        {
        }

        public static class TemporaryUnlockActionDetails extends TriggerLockActionDetails
        {
            private final int duration;

            public TemporaryUnlockActionDetails(int duration)
            {
                this.duration = duration;
            }

            public int getDuration()
            {
                return duration;
            }
        }

        public static class PermanentUnlockActionDetails extends TriggerLockActionDetails
        {
            private final TkDateTime end;

            /**
             * @param end End of the permanent unlock, or null if open-ended.
             */
            public PermanentUnlockActionDetails(TkDateTime end)
            {
                this.end = end;
            }

            public TkDateTime getEnd()
            {
                return end;
            }
        }
    }
}
