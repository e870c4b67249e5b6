/*
 * Converts between ISO 8601 style date-time text and Java calendar values, reporting every parse
 * failure as NumberFormatException. parseDateTime matches the whole input against one regular
 * expression, turns each captured field into a range-checked int through Parse, and fills a
 * cleared GregorianCalendar in either the given offset zone or the default zone. toDate then makes
 * that calendar strict before converting it, so field combinations that cannot exist are rejected
 * there. The fromDate overloads go the other way and print the local fields, milliseconds and the
 * zone offset in effect at that instant.
 */
package net.dalsalix.mc.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ISODateTimeFormatParser
{
    /**
     * Capture group numbers in DateTimePattern, counted by opening parenthesis; groups 7, 9 and 12
     * to 15 only enclose or split the seconds, fraction and offset parts and are not read by
     * number.
     */
    private static final int YearGroup      = 1;
    private static final int MonthGroup     = 2;
    private static final int DayGroup       = 3;
    private static final int TimeGroup      = 4;
    private static final int HourGroup      = 5;
    private static final int MinuteGroup    = 6;
    private static final int SecondGroup    = 8;
    private static final int FractionGroup  = 10;
    private static final int TimeZoneGroup  = 11;

    /**
     * The '-' and ':' separators are each optional on their own, so half-compact text also
     * matches. A time part must start with 'T' followed by hour and minute. Seconds, a fraction
     * after '.' or ',', and a zone are optional. The zone is 'Z' or a signed two-digit hour with
     * optional minutes.
     */
    private static final Pattern DateTimePattern = Pattern.compile( "^(-?\\d{4})-?(\\d{2})-?(\\d{2})(T(\\d{2}):?(\\d{2}):?((\\d{2})([.,](\\d+))?)?(Z|(([+-]\\d{2})(:?(\\d{2}))?))?)?$" );


    /**
     * A null string is a group that did not take part in the match; it yields null_value, or
     * throws when no default was given. Bounds are inclusive, so a month of "13" against max 12
     * throws, while day 31 passes here for every month.
     */
    private static int Parse( final String s, final int min, final int max, final Integer null_value ) throws NumberFormatException
    {
        if ( s == null )
        {
            if ( null_value == null )
                throw new NumberFormatException();

            return null_value;
        }

        // A leading plus sign is dropped so that only digits and an optional minus reach parseInt.
        final String s_mod = (s.startsWith("+")) ? s.substring(1) : s;

        final int result = Integer.parseInt(s_mod, 10);

        if ( result < min || result > max )
            throw new NumberFormatException();

        return result;
    }

    /**
     * The Date is placed in a calendar in the default time zone, so the printed fields and offset
     * are local ones.
     */
    public static String fromDate( final Date date )
    {
        final GregorianCalendar c = new GregorianCalendar();
        c.setTime( date );

        return fromDate( c );
    }


    /**
     * Attempts to parse an ISO time stamp only supporting following formats:
     *  YYYY-MM-DD
     *  YYYY-MM-DDThh:mm
     *  YYYY-MM-DDThh:mm:ss
     *  YYYY-MM-DDThh:mm:ss.sssZ
     *  YYYY-MM-DDThh:mm:ss.sss(+|-)hh:mm
     *  -- as well as the compact format without separators --
     *  YYYYMMDDThhmmss
     *  YYYYMMDDThhmmss.sssZ
     *  YYYYMMDDThhmmss.sss(+|-)hh:mm
     */
    public static GregorianCalendar parseDateTime( final String s )
    {
        final Matcher m = DateTimePattern.matcher(s);

        if ( m == null || ! m.matches() )
            throw new NumberFormatException();

        // NumberFormatException(s) are thrown from Parse(...)
        final int yyyy = Parse(m.group(YearGroup), -9999, 9999, null);
        final int mm = Parse(m.group(MonthGroup), 1, 12, null);
        final int dd = Parse(m.group(DayGroup), 1, 31, null);
        // Time fields default to 0, so date-only input means midnight, and input without seconds
        // means second 0.
        final int hh = Parse(m.group(HourGroup), 0, 23, 0);
        final int min = Parse(m.group(MinuteGroup), 0, 59, 0);
        final int ss = Parse(m.group(SecondGroup), 0, 59, 0);

        final String s_ms = m.group(FractionGroup);
        // Pads with zeros and keeps the first three digits, so "5" becomes "5000" and then 500 ms,
        // and "123456" becomes 123 ms; extra digits are truncated, not rounded.
        final int msec = (s_ms == null) ? 0 : Parse((s_ms + "000").substring(0, 3), 0, 999, 0);

        final String tz_s = m.group(TimeZoneGroup);

        // Years before 1 are not supported.
        if ( yyyy < 1 )
            throw new NumberFormatException("year not supported");

        // Set timezone accordingly
        final GregorianCalendar gc = new GregorianCalendar();
        // The new calendar starts at the current time; clearing it keeps leftover fields from
        // leaking into the result.
        gc.clear();

        // Without a zone the calendar keeps the default zone, so the input is read as local time.
        if ( tz_s != null )
        {
            // "Z" maps to GMT, and any other suffix is appended to "GMT", so "+01:30" gives
            // "GMT+01:30".
            gc.setTimeZone( ("Z".equals(tz_s)) ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone("GMT" + tz_s) );
            // Pins the daylight-saving field to zero so that only the zone's raw offset applies.
            gc.set(GregorianCalendar.DST_OFFSET, 0);
        }

        // Calendar months are zero-based, hence mm - 1.
        gc.set(yyyy, mm - 1, dd, hh, min, ss);
        gc.set(GregorianCalendar.MILLISECOND, msec);

        return gc;
    }

    /**
     * Attempts to parse a strict ISO time stamp only supporting following formats:
     *  YYYY-MM-DD
     *  YYYY-MM-DDThh:mm
     *  YYYY-MM-DDThh:mm:ss
     *  YYYY-MM-DDThh:mm:ss.sssZ
     *  YYYY-MM-DDThh:mm:ss.sss(+|-)hh:mm
     *  -- as well as the compact format without separators --
     *  YYYYMMDDThhmmss
     *  YYYYMMDDThhmmss.sssZ
     *  YYYYMMDDThhmmss.sss(+|-)hh:mm
     */
    public static Date toDate( final String s )
    {
        final GregorianCalendar gc = parseDateTime(s);
        // parseDateTime returns a lenient calendar, in which an impossible day rolls over into the
        // next month. Here, getTime validates the fields and throws IllegalArgumentException
        // instead, which is then rethrown as NumberFormatException.
        gc.setLenient(false);

        try
        {
            return gc.getTime();
        }
        catch ( final IllegalArgumentException ex )
        {
            // Once again we revert to NumberFormatException
            throw new NumberFormatException();
        }
    }

    public static String fromDate( final GregorianCalendar calendar )
    {
        final String s =
                String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d",
                        calendar.get(GregorianCalendar.YEAR),
                        calendar.get(GregorianCalendar.MONTH) + 1,
                        calendar.get(GregorianCalendar.DAY_OF_MONTH),
                        calendar.get(GregorianCalendar.HOUR_OF_DAY),
                        calendar.get(GregorianCalendar.MINUTE),
                        calendar.get(GregorianCalendar.SECOND),
                        calendar.get(GregorianCalendar.MILLISECOND));

        if ( calendar.getTimeZone() != null )
        {
            final TimeZone timeZone = calendar.getTimeZone();
            // getOffset at this instant includes any daylight-saving shift in effect then.
            final int offset_millis = timeZone.getOffset( calendar.getTimeInMillis() );

            // Hours truncate toward zero and the sign is written separately. For example, -5400000
            // ms gives hours -1 and mins 90 % 60 = 30, which prints as "-01:30".
            final int hours = offset_millis / (60 * 60 * 1000);
            final int mins = ((Math.abs(offset_millis) / (60 * 1000)) % 60);

            return ( s + (offset_millis < 0 ? "-" : "+") + String.format("%02d:%02d", Math.abs(hours), mins) );
        }
        else
            return s;
    }
}
