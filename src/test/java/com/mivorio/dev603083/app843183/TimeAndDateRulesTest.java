/*
 * Checks the pure formatting and parsing rules: TimeFormatter turns milliseconds, seconds and byte
 * counts into display values, and DateParser turns feed date strings into Dates or null.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import org.junit.Test;

public class TimeAndDateRulesTest {

    @Test
    public void timeFormatterGivesMinutesAndSecondsAndKilobytes() {
        // Fractions of a second are dropped, so 999 ms is 0:00 and 65000 ms, 65 s, is 1:05.
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        // Minutes never roll into hours: 4500000 ms is 75 minutes, "75:00".
        assertEquals("75:00", TimeFormatter.formatMillis(4500000));
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("30:00", TimeFormatter.formatSeconds(1800));
        // Bytes are divided by 1024 and rounded down, so 4095 gives 3; a count too big for an int
        // is capped.
        assertEquals(3, TimeFormatter.bytesToProgress(3 * 1024 + 1023));
        assertEquals(Integer.MAX_VALUE, TimeFormatter.bytesToProgress(Long.MAX_VALUE));
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOthers() {
        Date expected = new Date(1262347200000L); // 2010-01-01 12:00:00 UTC
        assertEquals(expected, DateParser.parse("Fri, 01 Jan 2010 12:00:00 +0000"));
        // 07:00 EST is five hours behind UTC, so it is the same noon instant.
        assertEquals(expected, DateParser.parse("Fri, 1 Jan 2010 07:00:00 EST"));
        assertEquals(expected, DateParser.parse("01 Jan 2010 13:00:00 +0100"));
        assertEquals(expected, DateParser.parse(" 2010-01-01T12:00:00Z"));
        // A bare year gives midnight UTC on 1 January, 43200000 ms before the noon value.
        assertEquals(new Date(1262304000000L), DateParser.parse("2010"));

        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2010-13-45"));
        assertNull(DateParser.parse("Fri, 01 Jan 2010 12:00:00 +0000 trailing"));
    }

    @Test
    public void dateParserSkipsAMismatchedWeekday() {
        // 2 Dec 2026 is a Wednesday
        assertEquals(new Date(1796203800000L), DateParser.parse("Tue, 02 Dec 2026 09:30:00 +0000"));
        // Skipping the weekday does not rescue a remainder that is not a date.
        assertNull(DateParser.parse("Tue, soon"));
    }
}
