/*
 * Keeps a fixed-size ring of the latest download and upload rates, with flags describing the last
 * reading, all held in static state shared across the app. add() writes one slot and advances
 * head. series(), recent() and slow() each read backwards from head, using ((head - k) % N + N) %
 * N so that a negative difference wraps to the end of the arrays. Every reader and writer is
 * synchronized on the class, so the arrays, head and count always change together.
 */
package com.elteren.netmonitor;

/**
 * Holds the most recent down/up speed readings in a ring buffer.
 */
final class Live {

    static final int N = 120;   // readings kept in memory
    private static final double[] down = new double[N];
    private static final double[] up = new double[N];
    private static int head;           // index of the next slot to write
    /**
     * Number of valid readings, capped at N. It is set back to zero on waking, so older slots are
     * ignored but not cleared.
     */
    private static int count;

    /** Whether the last reading was taken while not awake. */
    static volatile boolean standby;
    /** Whether the last reading was taken while online. */
    static volatile boolean online = true;
    /** When the last reading was added. */
    static volatile long at;

    private Live() {}

    static synchronized void add(double downBytesPerSec, double upBytesPerSec,
                                 boolean awake, boolean isOnline) {
        // Computed before standby is overwritten, because it compares the previous reading's state
        // with this one.
        boolean justWoke = standby && awake;
        standby = !awake;
        online = isOnline;
        at = System.currentTimeMillis();
        if (!awake) return;   // readings taken while not awake are not stored
        if (justWoke) {
            count = 0;     // start a fresh series after waking up
        }
        down[head] = downBytesPerSec;
        up[head] = upBytesPerSec;
        head = (head + 1) % N;
        if (count < N) count++;
    }

    /** The stored readings, oldest first, as parallel down/up arrays. */
    static synchronized double[][] series() {
        double[] d = new double[count];
        double[] u = new double[count];
        for (int i = 0; i < count; i++) {
            // Example with N 120, head 5 and count 8: i 0 gives (5 - 8) % 120 = -3, then (-3 +
            // 120) % 120 = 117, which is the oldest slot.
            int idx = ((head - count + i) % N + N) % N;
            d[i] = down[idx];
            u[i] = up[idx];
        }
        return new double[][] {d, u};
    }

    /** {peak down, average down, average up} over the last {@code seconds} readings. */
    static synchronized double[] recent(int seconds) {
        int n = Math.min(seconds, count);
        double peak = 0, sumDown = 0, sumUp = 0;
        for (int i = 1; i <= n; i++) {
            int idx = ((head - i) % N + N) % N;
            peak = Math.max(peak, down[idx]);
            sumDown += down[idx];
            sumUp += up[idx];
        }
        return n == 0 ? new double[3] : new double[] {peak, sumDown / n, sumUp / n};
    }

    /**
     * Whether the download has stayed slow: every 10-reading window, sliding back one reading at a
     * time over the last 19 readings, must average at least 0.3 Mbps but below {@code limitMbps},
     * with at least 8 of its readings above 0.1 Mbps.
     */
    static synchronized boolean slow(int limitMbps) {
        // Nineteen readings are needed because the last window, at back 10, reaches the reading 19
        // places behind head.
        if (count < 19) return false;
        for (int back = 1; back <= 10; back++) {
            double sum = 0; int active = 0;
            for (int i = back; i < back + 10; i++) {
                int idx = ((head - i) % N + N) % N;
                // Bytes per second times 8 gives bits per second, and dividing by a million gives
                // Mbps.
                double mbps = down[idx] * 8.0 / 1e6;
                sum += mbps;
                if (mbps > 0.1) active++;
            }
            double avg = sum / 10.0;
            if (avg < 0.3 || avg >= limitMbps || active < 8) return false;
        }
        return true;
    }
}
