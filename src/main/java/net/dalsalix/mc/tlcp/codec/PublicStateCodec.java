/*
 * Decodes a device's public state message. The flag byte decides which optional parts are present.
 * The protocol version is read from the message itself rather than supplied by the caller, and it
 * decides the layout of everything after the revocation serial number. Measurements are scaled per
 * type as they are read, and absent fields are left null.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.Measurement.MeasurementType;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;

/**
 * Field order: flag byte, lock id, protocol version, lock time, revocation list serial number,
 * optional measurements, optional push record count, then fields that depend on the version.
 */
public class PublicStateCodec extends Codec<PublicState>
{
    /**
     * Bits of the first flag byte: 0x01 push records, 0x02 measurements, 0x04 lock mode below
     * version 32, 0x08 model name below version 32, 0x20 option block and 0x40 bound state from
     * version 32.
     */
    private static final int FLAG_1 = (1 << 0);
    private static final int FLAG_2 = (1 << 1);
    private static final int FLAG_4 = (1 << 2);
    private static final int FLAG_8 = (1 << 3);
    /**
     * Bits of the option byte, read in this order: manufacturer id, firmware version number, model
     * name, serial number, firmware type, firmware build string and one further string.
     */
    private static final int OPTION_1 = (1 << 0);
    private static final int OPTION_2 = (1 << 1);
    private static final int OPTION_4 = (1 << 2);
    private static final int OPTION_8 = (1 << 3);
    private static final int OPTION_16 = (1 << 4);
    private static final int OPTION_32 = (1 << 5);
    private static final int FLAG_64 = (1 << 6);
    private static final int OPTION_64 = (1 << 6);
    private static final int FLAG_32 = (1 << 5);

    @Override
    public PublicState decode(InputStream input) throws ProtocolException
    {
        return super.decode(input);
    }

    @Override
    protected PublicState decodeBody(MessageReader input, int size) throws ProtocolException, IOException
    {
        int flags = input.readUnsignedByte();

        int nofPushRecords = 0;

        boolean hasPushRecords = (flags & FLAG_1) != 0;
        boolean hasMeasurements = (flags & FLAG_2) != 0;
        // Below version 32 the lock mode is only this flag bit, 0 or 1. From version 32 it is
        // replaced by the 16-bit field read later.
        int lockMode = (flags & FLAG_4) != 0 ? 1 : 0;

        // The fields up to the revocation serial number are read for every version; the version
        // read next governs what follows.
        byte[] lockId = input.readShortPrefixed();

        int protocolVersion = input.readUInt16();

        TkDateTime deviceDateTime = input.readDateTime();

        Boolean bound = null;

        // Left null below version 32, so older devices report unknown rather than false.
        if (protocolVersion >= 32)
            bound = (flags & FLAG_64) != 0;

        long rawRevocationListSerialNumber = input.readUInt32();

        // A serial number of 0 means none and becomes null.
        Long revocationListSerialNumber = rawRevocationListSerialNumber == 0 ? null : rawRevocationListSerialNumber;

        List<Measurement> measurements = null;

        if (hasMeasurements)
        {
            measurements = input.readList(
                    Measurement.class,
                    new Func1<MessageReader, Measurement, IOException>()
                    {
                        @Override
                        public Measurement invoke(MessageReader reader) throws IOException
                        {
                            MeasurementType mType =
                                    MeasurementType.fromIntValue(reader
                                            .readUnsignedByte());

                            int raw = reader.readUInt16();

                            double scale = scaleFactor(mType);
                            double value;

                            // A negative scale factor marks a signed value
                            if (scale >= 0)
                            {
                                value = raw;
                            }
                            else
                            {
                                // Example: a temperature raw value of 0xFFEC is 65516 unsigned and
                                // -20 as a short, and becomes -20 * 0.1 = -2.0.
                                short signedRaw = (short)raw;
                                scale = -scale;
                                value = signedRaw;
                            }

                            // A battery voltage raw value of 312 becomes 3.12; other types keep
                            // the raw number.
                            return new Measurement(mType, value * scale);
                        }
                    });
        }

        if (hasPushRecords)
        {
            // Below version 9 no count byte is sent, and the flag implies a count of 1.
            if (protocolVersion < 9)
                nofPushRecords = 1;
            else
                nofPushRecords = input.readUnsignedByte();
        }

        String modelName = null;
        Integer manufacturerId = null;
        Long fwVersionInt = null;
        String deviceSerialNo = null;
        String fwType = null;
        String fwBuildString = null;
        String optionString40 = null;

        if (protocolVersion < 32)
        {
            // Below version 32 this string has a 16-bit length prefix; in the option block below it
            // has a one-byte prefix.
            if ((flags & FLAG_8) != 0)
                modelName = new String(input.readShortPrefixed(), "US-ASCII");
        }
        else
        {
            // From version 32 this 16-bit field is always present, whether or not the option block
            // follows.
            lockMode = input.readUInt16();

            if ((flags & FLAG_32) != 0)
            {
                // Each set option bit adds one field in bit order, so a field's position depends
                // on which lower bits are set; for example, option byte 0x05 reads a 16-bit
                // manufacturer id, then a model name with a one-byte prefix.
                int optionFlags = input.readUnsignedByte();

                if ((optionFlags & OPTION_1) != 0)
                    manufacturerId = input.readUInt16();

                if ((optionFlags & OPTION_2) != 0)
                    fwVersionInt = input.readUInt32();

                if ((optionFlags & OPTION_4) != 0)
                    modelName = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_8) != 0)
                    deviceSerialNo = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_16) != 0)
                    fwType = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_32) != 0)
                    fwBuildString = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_64) != 0)
                    optionString40 = new String(input.readBytePrefixed(), "US-ASCII");
            }

        }

        // nofPushRecords stays 0 when the push flag is clear.
        return new PublicState(
                lockId,
                protocolVersion,
                nofPushRecords,
                lockMode,
                deviceDateTime,
                bound,
                revocationListSerialNumber,
                measurements,
                manufacturerId,
                optionString40,
                fwVersionInt,
                modelName,
                deviceSerialNo,
                fwType,
                fwBuildString);
    }

    /**
     * Returns 0.01 for battery voltage, -0.1 for temperature, and 1 for any other type or null;
     * types are compared by their integer values.
     */
    private static double scaleFactor(MeasurementType mType)
    {
        return mType != null
                ? (mType.getIntValue() == MeasurementType.BatteryVoltage.getIntValue() ? 0.01
                : (mType.getIntValue() == MeasurementType.Temperature.getIntValue() ? -0.1 : 1))
                : 1;
    }
}
