/*
 * Picks a sound for a text edit and decides whether and how loud to play it. classify compares the
 * text before and after the edit, and shouldPlay checks the config and the field kind. Each
 * instance throttles sounds through tryAcquire, and can space them by typing speed through its own
 * TypingRhythm, which volumeScale also reads.
 */
package dev.typinganimation.core;

public final class TypingSoundFeedback {
    public static final long MIN_INTERVAL_MS = 25L;

    private long lastSoundMs;
    private boolean played;
    private final TypingRhythm rhythm = new TypingRhythm();

    public static TypingSoundAction classify(String beforeText, String afterText) {
        if (beforeText == null || afterText == null || beforeText.equals(afterText)) {
            return null;
        }

        int prefix = 0;
        int beforeEnd = beforeText.length();
        int afterEnd = afterText.length();
        while (prefix < beforeEnd && prefix < afterEnd
                && beforeText.charAt(prefix) == afterText.charAt(prefix)) {
            prefix++;
        }

        // Suffix trimming stops at the prefix so shared characters are not counted twice: "aa" to
        // "aaa" leaves one inserted char, giving KEY, and "abc" to "ac" leaves none, giving
        // BACKSPACE.
        while (beforeEnd > prefix && afterEnd > prefix
                && beforeText.charAt(beforeEnd - 1) == afterText.charAt(afterEnd - 1)) {
            beforeEnd--;
            afterEnd--;
        }

        int insertedLength = afterEnd - prefix;
        if (insertedLength == 0) {
            return TypingSoundAction.BACKSPACE;
        }
        if (insertedLength == 1) {
            char inserted = afterText.charAt(prefix);
            if (inserted == '\n' || inserted == '\r') {
                return TypingSoundAction.ENTER;
            }
            if (inserted == ' ' || inserted == '\t') {
                return TypingSoundAction.SPACE;
            }
        }
        // Multi-character inserts, and a selection replaced by one ordinary character, are KEY.
        return TypingSoundAction.KEY;
    }

    public static boolean shouldPlay(TypingConfig cfg, FieldKind kind,
                                     boolean previewField, TypingSoundAction action) {
        // The negated comparison also rejects a NaN volume.
        if (cfg == null || action == null || !cfg.enabled || !cfg.typingSounds
                || !(cfg.soundVolume > 0.0F)
                || !(previewField || FieldKind.isAnimated(kind, cfg))) {
            return false;
        }
        return (action != TypingSoundAction.BACKSPACE || cfg.soundOnDelete)
                && (action != TypingSoundAction.ENTER || cfg.soundOnEnter);
    }

    public boolean tryAcquire(long nowMs) {
        return tryAcquire(nowMs, false);
    }

    public boolean tryAcquire(long nowMs, boolean adaptiveRhythm) {
        // Non-adaptive calls clear the rhythm, so speed is learned only from consecutive adaptive
        // calls; the keystroke is recorded even when its sound is then suppressed.
        if (adaptiveRhythm) {
            rhythm.record(nowMs);
        } else {
            rhythm.reset();
        }

        long intervalMs = adaptiveRhythm
                ? rhythm.soundIntervalMs(nowMs)
                : MIN_INTERVAL_MS;
        // A clock step backwards never blocks a sound.
        if (played && nowMs >= lastSoundMs && nowMs - lastSoundMs < intervalMs) {
            return false;
        }
        played = true;
        lastSoundMs = nowMs;
        return true;
    }

    public float volumeScale(long nowMs, boolean adaptiveRhythm) {
        return adaptiveRhythm ? rhythm.volumeScale(nowMs) : 1.0F;
    }

    public void reset() {
        played = false;
        rhythm.reset();
    }
}
