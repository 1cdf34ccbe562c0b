/*
 * Turns the date text of feeds and tags into a Date. It strips a leading weekday, then tries each
 * pattern in order with a strict, US-locale, UTC formatter and takes the first one that consumes
 * the whole text.
 */
package com.mivorio.dev603083.app843183;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and track tags: RSS pubDate (RFC 822, with or without the weekday and
 * seconds), ISO 8601 dates and times, and a bare year. A leading weekday is skipped, not checked
 * against the date: feeds that name the wrong day still give their day of month.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser() {
    }

    /** The date the text holds, or null when it matches none of the forms in full. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Only a run of letters followed by a comma is removed, so text with no weekday passes
        // unchanged.
        String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            // A new formatter for each pattern and each call means calls share no SimpleDateFormat
            // state, and Locale.US lets English month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Patterns without a zone, such as yyyy-MM-dd or yyyy, are read as UTC midnight.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // A match that stops early is rejected. For ISO text with fractional seconds, the
            // zoned pattern fails at the dot and each shorter pattern stops before the end, so the
            // result is null.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
