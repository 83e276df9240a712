/*
 * Smooths the gaps between keystroke times fed to record into one interval and maps it to a
 * strength from 0 to 1, which animationScale, volumeScale and soundIntervalMs turn into
 * speed-dependent settings.
 */
package dev.typinganimation.core;

public final class TypingRhythm {
    private static final long MAX_INTERVAL_MS = 700L;
    private static final long MIN_INTERVAL_MS = 20L;
    private static final float SLOW_INTERVAL_MS = 280.0F;

    private long lastMs;
    private boolean observed;
    private float intervalMs = SLOW_INTERVAL_MS;
    private int intervals;

    public void record(long nowMs) {
        // The first call, a clock step backwards or a gap over 700 ms starts a new run without
        // taking a sample.
        if (!observed || nowMs < lastMs || nowMs - lastMs > MAX_INTERVAL_MS) {
            observed = true;
            intervals = 0;
            intervalMs = SLOW_INTERVAL_MS;
        } else if (nowMs > lastMs) {
            float sample = Math.max(MIN_INTERVAL_MS, Math.min(MAX_INTERVAL_MS, nowMs - lastMs));
            // The first sample of a run replaces the default, and later ones move 35% toward the
            // new sample, e.g. 200 then 100 gives 165.
            intervalMs = intervals == 0 ? sample : intervalMs + (sample - intervalMs) * 0.35F;
            intervals = Math.min(intervals + 1, 8);
        }
        lastMs = nowMs;
    }

    public float strength(long nowMs) {
        if (!observed || intervals < 2 || nowMs < lastMs || nowMs - lastMs > MAX_INTERVAL_MS) {
            return 0.0F;
        }
        // Grows from 0 as the smoothed interval drops below 230 ms, reaching 1 at 50 ms.
        return Math.max(0.0F, Math.min(1.0F, (230.0F - intervalMs) / 180.0F));
    }

    public float animationScale(long nowMs) {
        return 1.0F - 0.55F * strength(nowMs);
    }

    public float volumeScale(long nowMs) {
        return 1.0F - 0.45F * strength(nowMs);
    }

    public int soundIntervalMs(long nowMs) {
        // Faster typing widens the gap between sounds, e.g. a strength of 0.5 gives 25 + 18 = 43
        // ms.
        return 25 + Math.round(35.0F * strength(nowMs));
    }

    public void reset() {
        observed = false;
        intervals = 0;
        intervalMs = SLOW_INTERVAL_MS;
    }
}
