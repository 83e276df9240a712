/*
 * Tracks edits to a text value and decides whether a text cursor is drawn and how opaque it is.
 * observe records changes, visible computes the blink and sets the alpha, and tint and alpha read
 * that stored alpha, so visible must run first each frame.
 */
package dev.typinganimation.core;

public final class CursorBlinkState {
    private String value;
    private long lastEditMs;
    private boolean edited;
    private float alpha = 1F;

    public void observe(String text, long nowMs) {
        var next = text == null ? "" : text;
        // The first observe after construction or reset only records the text and does not count
        // as an edit.
        if (value != null && !value.equals(next)) {
            lastEditMs = nowMs;
            edited = true;
        }
        value = next;
    }

    public static boolean customized(TypingConfig cfg) {
        // Any setting besides a 600 ms period with both flags off switches from vanilla blinking
        // to this logic.
        return cfg.cursorBlinkMs != 600 || cfg.cursorSoftBlink || cfg.cursorKeepVisibleWhileTyping;
    }

    public boolean visible(boolean vanillaVisible, long vanillaMs, long nowMs, TypingConfig cfg, boolean focused) {
        alpha = 1F;
        if (!focused || !customized(cfg)) return vanillaVisible;
        // The cursor stays solid for 350 ms after an edit, and the nowMs check ignores clocks that
        // run backwards.
        if (cfg.cursorKeepVisibleWhileTyping && edited && nowMs >= lastEditMs && nowMs - lastEditMs < 350)
            return true;

        var period = Math.max(200, Math.min(2000, cfg.cursorBlinkMs));
        // After the hold, the blink restarts at phase 0, which is visible. With a period of 600,
        // an edit at 1000 and now at 1400, elapsed is 50 and phase is about 0.08.
        var elapsed = cfg.cursorKeepVisibleWhileTyping && edited && nowMs >= lastEditMs
            ? Math.max(0, nowMs - lastEditMs - 350)
            : Math.max(0, vanillaMs);
        var phase = (float) Math.floorMod(elapsed, period) / period;
        if (cfg.cursorSoftBlink) {
            // A cosine fade gives alpha 1 at phase 0 and alpha 0 at phase 0.5.
            alpha = (float) ((1 + Math.cos(Math.PI * 2 * phase)) * 0.5);
            return alpha >= 0.04F;
        }
        return phase < 0.5F;
    }

    public int tint(int color) {
        // An alpha byte of 0, as in the non-vanilla CursorColor values, counts as opaque. Alpha is
        // kept at 1 or more, so 255 × 0.5 gives 128.
        var baseAlpha = color >>> 24 == 0 ? 255 : color >>> 24;
        var alpha = Math.max(1, Math.round(baseAlpha * this.alpha));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    public float alpha() {
        return alpha;
    }

    public void reset() {
        value = null;
        edited = false;
        alpha = 1F;
    }
}
