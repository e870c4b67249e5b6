package com.briritra.tapkeywrapperlib;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.dalsalix.mc.utils.ISODateTimeFormatParser;

/**
 * Internal date and JSON text helpers for the converters and the diagnostics builder.
 */
final class _DateTimeUtils {

    private _DateTimeUtils() {
        // Utility class
    }

    /**
     * Formats the date as ISO-8601 in UTC, e.g. "2024-05-01T12:00:00.000+00:00". Null gives null.
     */
    static String toISO8601UTC(Date date) {
        if (date == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return ISODateTimeFormatParser.fromDate(calendar);
    }

    /**
     * Escapes the text for use inside a JSON string literal. Null gives "".
     */
    static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
