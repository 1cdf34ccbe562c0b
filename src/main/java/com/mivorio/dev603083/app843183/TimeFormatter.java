/*
 * Static formatting helpers with no state; time texts always use Locale.US digits, byte texts the
 * platform's Formatter.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/**
 * Texts of play times ("m:ss") and of download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss"; a negative time shows as "0:00". */
    public static String formatMillis(int millis) {
        long seconds = Math.max(millis, 0) / 1000;
        // Minutes are not capped at 59: 125000 ms gives "2:05", 3600000 ms gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "m:ss". */
    public static String formatSeconds(int seconds) {
        // Multiplying as long avoids int overflow, and the cap keeps huge values in range: 3000000
        // s gives 2147483647 ms, "35791:23"; negative seconds end as "0:00".
        return formatMillis((int) Math.min(seconds * 1000L, Integer.MAX_VALUE));
    }

    /** The format (such as "Downloading %1$s of %2$s") filled with both byte sizes. */
    public static String formatByteProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, progress),
                Formatter.formatFileSize(context, total));
    }

    /** The format (such as "Downloading %1$s") filled with the byte size. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes in whole kilobytes, for a ProgressBar's progress and maximum alike. */
    public static int bytesToProgress(long bytes) {
        // Negative sizes give 0 and partial kilobytes are dropped: 1536 bytes give 1.
        return (int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE);
    }
}
