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
 * Field order: flag byte, device info, spec, device time, execution counter, optional
 * measurements, optional app info count, then fields whose presence depends on spec.
 */
public class PublicStateCodec extends Codec<PublicState>
{
    private static final int FLAG_1 = (1 << 0);
    private static final int FLAG_2 = (1 << 1);
    private static final int FLAG_4 = (1 << 2);
    private static final int FLAG_8 = (1 << 3);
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
    public PublicState decode(InputStream _input) throws ProtocolException
    {
        return super.decode(_input);
    }

    @Override
    protected PublicState decodeBody(MessageReader input, int size) throws ProtocolException, IOException
    {
        int flags = input.readUnsignedByte();

        int count = 0;

        boolean sendAppInfo = (flags & FLAG_1) != 0;
        boolean hasMeasurements = (flags & FLAG_2) != 0;
        // Below spec 32 the power meter state is only this flag bit, 0 or 1. From spec 32 it is
        // replaced by the 16-bit field read later.
        int powerMeterState = (flags & FLAG_4) != 0 ? 1 : 0;

        byte[] deviceInfoBytes = input.readShortPrefixed();

        int spec = input.readUInt16();

        TkDateTime deviceDateTime = input.readDateTime();

        Boolean signaturePresent = null;

        // Left null below spec 32, so older devices report unknown rather than false.
        if (spec >= 32)
            signaturePresent = (flags & FLAG_64) != 0;

        long executionCounterLong = input.readUInt32();

        // A counter of 0 means none and becomes null.
        Long executionCounter = executionCounterLong == 0 ? null : executionCounterLong;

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

                            int u = reader.readUInt16();

                            // Battery voltage is in hundredths, e.g. 330 gives 3.3. Temperature is
                            // in signed tenths, e.g. 0xFF9C gives -100 and so -10.0. Other and
                            // null types are unscaled.
                            double s = scaleFactor(mType);
                            double val;

                            // A negative scale factor marks a signed value
                            if (s >= 0)
                            {
                                val = u;
                            }
                            else
                            {
                                short su = (short)u;
                                s = -s;
                                val = (double)su;
                            }

                            return new Measurement(mType, val * s);
                        }
                    });
        }

        if (sendAppInfo)
        {
            // Below spec 9 no count byte is sent, and app info implies a count of 1.
            if (spec < 9)
                count = 1;
            else
                count = input.readUnsignedByte();
        }

        String appOrShortDevInfo = null;
        Integer configurationNo = null;
        Long limitStartDateTime = null;
        String limitAid = null;
        String majorVersion = null;
        String minorVersion = null;
        String buildVersion = null;

        if (spec < 32)
        {
            // Below spec 32 this string has a 16-bit length prefix; in the option block below it
            // has a one-byte prefix.
            if ((flags & FLAG_8) != 0)
                appOrShortDevInfo = new String(input.readShortPrefixed(), "US-ASCII");
        }
        else
        {
            powerMeterState = input.readUInt16();

            if ((flags & FLAG_32) != 0)
            {
                // Each option bit adds one field, read in bit order, so the checks below must keep
                // this order.
                int optionFlags = input.readUnsignedByte();

                if ((optionFlags & OPTION_1) != 0)
                    configurationNo = input.readUInt16();

                if ((optionFlags & OPTION_2) != 0)
                    limitStartDateTime = input.readUInt32();

                if ((optionFlags & OPTION_4) != 0)
                    appOrShortDevInfo = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_8) != 0)
                    limitAid = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_16) != 0)
                    majorVersion = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_32) != 0)
                    minorVersion = new String(input.readBytePrefixed(), "US-ASCII");

                if ((optionFlags & OPTION_64) != 0)
                    buildVersion = new String(input.readBytePrefixed(), "US-ASCII");
            }

        }

        return new PublicState(
                deviceInfoBytes,
                spec,
                count,
                powerMeterState,
                deviceDateTime,
                signaturePresent,
                executionCounter,
                measurements,
                configurationNo,
                buildVersion,
                limitStartDateTime,
                appOrShortDevInfo,
                limitAid,
                majorVersion,
                minorVersion);
    }

    /**
     * A negative factor marks a signed raw value; the caller applies its magnitude.
     */
    private static double scaleFactor(MeasurementType mType)
    {
        return mType != null
                ? (mType.getIntValue() == MeasurementType.BatteryVoltage.getIntValue() ? 0.01
                : (mType.getIntValue() == MeasurementType.Temperature.getIntValue() ? -0.1 : 1))
                : 1;
    }
}
