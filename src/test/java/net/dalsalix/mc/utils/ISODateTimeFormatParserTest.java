/*
 * Round-trips a date-time with a negative offset through ISODateTimeFormatParser, comparing its
 * instant with java.time's parse of the same text.
 */
package net.dalsalix.mc.utils;

import static org.junit.Assert.assertEquals;

import java.time.OffsetDateTime;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ISODateTimeFormatParserTest {

    @Test
    public void readsAndWritesADateWithAnOffset() {
        // A negative offset below one hour: the sign must survive formatting.
        String text = "2021-03-04T05:06:07.089-00:30";
        GregorianCalendar parsed = ISODateTimeFormatParser.parseDateTime(text);

        assertEquals(OffsetDateTime.parse(text).toInstant().toEpochMilli(), parsed.getTimeInMillis());
        assertEquals(text, ISODateTimeFormatParser.fromDate(parsed));
        // toDate reads the compact basic form in UTC; 05:36:07Z is the same instant as 05:06:07 at
        // -00:30.
        assertEquals(parsed.getTime(), ISODateTimeFormatParser.toDate("20210304T053607.089Z"));
    }
}
