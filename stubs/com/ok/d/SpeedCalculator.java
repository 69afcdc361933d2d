// Stand-in for OkDownload's SpeedCalculator, relocated to com.ok.d: bytes per second of a transfer, as text.
package com.ok.d;

import java.util.Locale;

public class SpeedCalculator {
    private long startTime = now();
    private long bytes;
    private long bytesPerSecond;

    public synchronized void downloading(long increase) {
        bytes += increase;
        long elapsed = now() - startTime;
        if (elapsed >= 1000) {
            bytesPerSecond = bytes * 1000 / elapsed;
            bytes = 0;
            startTime = now();
        } else if (bytesPerSecond == 0 && elapsed > 0) {
            bytesPerSecond = bytes * 1000 / elapsed;
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** The current speed, e.g. "512 B/s", "1.5 KB/s", "2.0 MB/s". */
    public synchronized String speed() {
        long v = bytesPerSecond;
        if (v < 1024) return v + " B/s";
        if (v < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", v / 1024f);
        return String.format(Locale.US, "%.1f MB/s", v / (1024f * 1024f));
    }
}
