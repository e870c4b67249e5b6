/*
 * Turns lock state read during a command into reporting data. createLockInteractionAnalyticsBundle
 * and putAttributesToLockInteractionTrace record the same facts: command, result, battery warning
 * level, lock type, protocol version, transport channel and a UI flag. The first stores them as
 * typed values in a map, the second as string attributes on a Trace. The getLockState overloads
 * route a Session or a PublicStateInfo into one private builder, which derives a LockState with
 * clock skew against server time and the latest measurements.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.GroupInfos;
import com.zallevo.mobile.model.LockState;
import com.zallevo.mobile.model.LockType;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.diagnostics.Trace;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.nfc.Utils;

public class LockUtils
{
    /**
     * tlcpConnection must be non-null. A null commandResult is recorded as "exception". The
     * battery, lock type and protocol keys are written only when publicState is non-null, so
     * lockType is ignored without a publicState. Values keep their types: Integer, Boolean, or
     * whatever the lock type getters return.
     */
    public static Map<String, Object> createLockInteractionAnalyticsBundle(
            final TlcpConnection tlcpConnection,
            final CommandResult commandResult,
            final String commandCode,
            final PublicState publicState,
            final LockType lockType,
            final boolean appUiInFront )
    {
        final Map<String, Object> result = new HashMap<>();

        // Command code:
        result.put("command_name", commandCode);

        // Command result code:
        result.put("command_result", (commandResult == null) ? "exception" : commandResult.getCommandResultCode().toString());

        // Because the lock type block sits inside this check, lock type keys need a public state
        // as well.
        if ( publicState != null )
        {
            // Battery warning level:
            final Integer batteryWarnLevel = getBatteryWarnLevel(publicState);
            if ( batteryWarnLevel != null )
                result.put("battery_warn_level", batteryWarnLevel);

            // Lock type:
            if ( lockType != null )
            {
                if (lockType.getManufacturerId() != null)
                    result.put("manufacturer_id", lockType.getManufacturerId());

                result.put("model_name", lockType.getModelName());

                result.put("lock_type_id", lockType.getId());
            }

            // Protocol version
            result.put("protocol_version", publicState.getProtocolVersion());
        }

        // Transport Channel
        final TransportChannel transportChannel = tlcpConnection.getTransportChannel();
        if (transportChannel == null)
        {
            result.put("transport_channel", "unknown");
        }
        else
        {
            switch (transportChannel) {
                case BLE:
                    result.put("transport_channel", "ble");
                    break;
                case NFC_HCE:
                    result.put("transport_channel", "nfc_hce");
                    break;
                case NFC_RW:
                    result.put("transport_channel", "nfc_rw");
                    break;
                // Any other transport channel leaves the "transport_channel" key absent, unlike
                // null, which gives "unknown".
                default:
                    break;
            }
        }

        result.put("in_lock_screen", appUiInFront);

        return result;
    }


    /**
     * Returns the first battery-warning measurement rounded to the nearest int, so 2.5 gives 3 and
     * 2.4 gives 2. It returns null when the state, the list or a matching measurement is missing.
     */
    public static Integer getBatteryWarnLevel(final PublicState publicState)
    {
        if ( publicState == null )
            return null;

        final List<Measurement> measurements = publicState.getMeasurements();
        if ( measurements == null )
            return null;

        for (final Measurement m : measurements)
        {
            // Types are compared by their int values.
            if ((m.getMeasurementType() != null) &&
                    (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel.getIntValue()))
            {
                return Long.valueOf(Math.round(m.getValue())).intValue();
            }
        }

        return null;
    }

    public static LockState getLockState( final Session session )
    {
        return getLockState(session, null);
    }

    /**
     * Mirrors the analytics bundle, but every value is a string. The protocol version is written
     * as lowercase hex without a prefix, so 16 gives "10", and the UI flag is written as "yes" or
     * "no".
     */
    public static void putAttributesToLockInteractionTrace(
        final Trace lockInteractionTrace,
        final TlcpConnection tlcpConnection,
        final CommandResult commandResult,
        final String commandCode,
        final PublicState publicState,
        final LockType lockType,
        final boolean appUiInFront)
    {
        lockInteractionTrace.putAttribute("command_name", commandCode);

        // Command result code:
        lockInteractionTrace.putAttribute("command_result", (commandResult == null) ? "exception" : commandResult.getCommandResultCode().toString());

        if ( publicState != null )
        {
            // Battery warning level:
            final Integer batteryWarnLevel = getBatteryWarnLevel(publicState);
            if ( batteryWarnLevel != null )
                lockInteractionTrace.putAttribute("battery_warn_level", batteryWarnLevel.toString());

            // Lock type:
            if ( lockType != null )
            {
                if (lockType.getManufacturerId() != null)
                    lockInteractionTrace.putAttribute("manufacturer_id", lockType.getManufacturerId().toString());

                lockInteractionTrace.putAttribute("model_name", lockType.getModelName());

                lockInteractionTrace.putAttribute("lock_type_id", lockType.getId());
            }

            // Protocol version
            lockInteractionTrace.putAttribute("protocol_version", Integer.toHexString(publicState.getProtocolVersion()));
        }

        // Transport Channel
        final TransportChannel transportChannel = tlcpConnection.getTransportChannel();
        if (transportChannel == null)
        {
            lockInteractionTrace.putAttribute("transport_channel", "unknown");
        }
        else
        {
            switch (transportChannel) {
                case BLE:
                    lockInteractionTrace.putAttribute("transport_channel", "ble");
                    break;
                case NFC_HCE:
                    lockInteractionTrace.putAttribute("transport_channel", "nfc_hce");
                    break;
                case NFC_RW:
                    lockInteractionTrace.putAttribute("transport_channel", "nfc_rw");
                    break;
                default:
                    break;
            }
        }

        lockInteractionTrace.putAttribute("in_lock_screen", appUiInFront ? "yes" : "no");
    }

    /**
     * A null session gives null; otherwise the session's public state and initiation time are
     * used.
     */
    public static LockState getLockState( final Session session, final GroupInfos groupInfos )
    {
        if ( session == null )
            return null;

        return getLockState(session.getPublicState(), session.getInitiatedTime(), groupInfos);
    }

    public static LockState getLockState( final PublicStateInfo publicStateInfo )
    {
        return getLockState(publicStateInfo, null);
    }

    /**
     * publicStateInfo must be non-null.
     */
    public static LockState getLockState( final PublicStateInfo publicStateInfo, final GroupInfos groupInfos )
    {
        return getLockState(publicStateInfo.getPublicState(), publicStateInfo.getQueriedAt(), groupInfos);
    }

    /**
     * serverClockTime, publicState and its getNow() must be non-null.
     */
    private static LockState getLockState( final PublicState publicState, final ServerClockTime serverClockTime, final GroupInfos groupInfos )
    {
        final int lockMode = publicState.getLockMode();
        final String uid = Utils.getReadableUid( publicState.getId() );
        final int protocolVersion = publicState.getProtocolVersion();
        // For example, 258 gives "0x102".
        final String protocolVersionString = "0x" + Integer.toHexString(protocolVersion).toUpperCase();
        final Long revocationListSerialNumber = publicState.getRevocationListSerialNumber();
        final TkDateTime publicStateNow = publicState.getNow();
        // The lock clock minus the best server-clock estimate, in milliseconds, with both values
        // converted through TkDateTime; a positive value means the lock is ahead. The flag derived
        // from it is set when the magnitude exceeds 60000 ms.
        final long clockSkewMillis = publicState.getNow().getMillisSince2000() - TkDateTime.fromDate( serverClockTime.getBestTime() ).getMillisSince2000();

        // True when getBestTime returns the server time itself, as compared with ==.
        final boolean clockSkewTimeIsServerTime = serverClockTime.getBestTime() == serverClockTime.getServerTime();
        final boolean hasPushRecords = publicState.getNofPushRecords() > 0;

        final String fwBuildString = publicState.getFwBuildString();
        final String modelName = publicState.getModelName();
        final String deviceSerialNo = publicState.getDeviceSerialNo();
        final boolean isBound = publicState.isBound();

        final Integer manufacturerId = publicState.getManufacturerId();
        final String fwType = publicState.getFwType();
        // A null firmware version gives 0; otherwise the value is unboxed as long and narrowed to
        // int.
        final int fwVersion = (publicState.getFwVersionInt() == null) ? 0 : (int)(long)publicState.getFwVersionInt();

        // Clock-skew conditions:
        final boolean isClockSkewTooLarge = (Math.abs(clockSkewMillis) > 1 * 60 * 1000);

        // Measurements:
        Double temperatureValue = null;
        Double batteryVoltageValue = null;
        Double batteryWarningLevelValue = null;

        final List<Measurement> measurements = publicState.getMeasurements();
        if ( measurements != null )
        {
            // A later measurement of the same type overwrites an earlier one, so the last value
            // wins and values are kept unrounded, whereas getBatteryWarnLevel takes the first and
            // rounds it.
            for (final Measurement m : measurements)
            {
                if ( m.getMeasurementType() == null )
                    continue;

                if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.Temperature.getIntValue())
                {
                    temperatureValue = m.getValue();
                }
                else if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryVoltage.getIntValue())
                {
                    batteryVoltageValue = m.getValue();
                }
                else if (m.getMeasurementType().getIntValue() == Measurement.MeasurementType.BatteryWarningLevel.getIntValue())
                {
                    batteryWarningLevelValue = m.getValue();
                }
            }
        }

        // A null revocation serial becomes 0, null groupInfos stays null, and a null fwType
        // becomes "".
        return new LockState(
                publicState.getId(),
                uid,
                lockMode,
                protocolVersionString,
                protocolVersion,
                (revocationListSerialNumber != null) ? revocationListSerialNumber.longValue() : 0L,
                (groupInfos != null) ? groupInfos.getGroupInfos() : null,
                publicStateNow.toDate(),
                clockSkewMillis,
                clockSkewTimeIsServerTime,
                temperatureValue,
                batteryVoltageValue,
                batteryWarningLevelValue,
                fwBuildString,
                modelName,
                deviceSerialNo,
                hasPushRecords,
                isClockSkewTooLarge,
                manufacturerId,
                fwType == null ? "" : fwType,
                fwVersion,
                isBound
        );
    }
}
