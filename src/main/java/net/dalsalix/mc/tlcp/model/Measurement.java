package net.dalsalix.mc.tlcp.model;

/**
 * One measurement of a lock's public state, already scaled (see PublicStateCodec).
 */
public class Measurement
{
    /**
     * The wire codes are 1, 2 and 3 in the order below.
     */
    public enum MeasurementType
    {
        BatteryVoltage(1),
        Temperature(2),
        BatteryWarningLevel(3);

        private final int intValue;

        MeasurementType(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return intValue;
        }

        /**
         * @return The type with this wire code, or null if unknown.
         */
        public static MeasurementType fromIntValue(int value)
        {
            for (MeasurementType t : values())
            {
                if (t.intValue == value)
                    return t;
            }

            return null;
        }
    }

    private final MeasurementType measurementType;
    private final double value;

    /**
     * @param measurementType Null for a type this library does not know.
     */
    public Measurement(MeasurementType measurementType, double value)
    {
        this.measurementType = measurementType;
        this.value = value;
    }

    public MeasurementType getMeasurementType()
    {
        return measurementType;
    }

    public double getValue()
    {
        return value;
    }
}
