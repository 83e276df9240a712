/*
 * Tests a field's per-character animation state one frame at a time, with explicit timestamps so
 * the timing is exact. The frame helper syncs the text and lays out each char 6 units apart,
 * starting at x 10. The tests then query the appear transform, the idle state and the x each char
 * is drawn at.
 */
package dev.typinganimation.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FieldAnimationStateTest {
    private final TypingConfig cfg = new TypingConfig();
    private final FieldAnimationState state = new FieldAnimationState();
    private final CharTransform out = new CharTransform();

    /** One frame at time now: the text is synced and every char laid out 6 units apart. */
    private void frame(long now, String text) {
        state.beginFrame(now, 10f, 20f, 0);
        state.sync(text, true, cfg);
        for (int i = 0; i < text.length(); i++) {
            state.layoutChar(i, 10f + 6 * i, 20, 6f, text.charAt(i), null, 0xFFFFFFFF);
        }
    }

    @Test
    void staggerIsCappedByMaxStagger() {
        cfg.durationMs = 100;
        cfg.staggerMs = 30;
        cfg.maxStaggerMs = 60;
        // The empty first frame makes "abcdef" at 1000 an addition, so its chars animate in.
        frame(0, "");
        frame(1000, "abcdef");
        state.beginFrame(1110, 10f, 20f, 0);
        // At 1110 the first char, started at 1000 with a 100 ms duration, has finished. The third
        // char started at 1060 and is midway.
        assertFalse(state.appearTransform(0, cfg, out));
        CharTransform third = new CharTransform();
        assertTrue(state.appearTransform(2, cfg, third));
        // Uncapped, the sixth char would still be waiting for its start at 1150.
        assertTrue(state.appearTransform(5, cfg, out));
        assertEquals(third.dy, out.dy);
        assertTrue(out.dy < 1f);
        state.beginFrame(1160, 10f, 20f, 0);
        assertTrue(state.isIdle(cfg));
    }

    @Test
    void insertionGlidesFollowingCharsUnlessReflowIsOff() {
        cfg.glideMs = 100;
        cfg.easing = Easing.LINEAR;
        frame(0, "ab");
        state.beginFrame(100, 10f, 20f, 0);
        state.sync("xab", true, cfg);
        // Just after the insert, 'a' is laid out at 16 but still drawn at its old x of 10. Halfway
        // through the 100 ms linear glide, at 150, it is drawn at 13.
        assertEquals(10f, state.layoutChar(1, 16f, 20, 6f, 'a', null, 0));
        state.beginFrame(150, 10f, 20f, 0);
        assertEquals(13f, state.layoutChar(1, 16f, 20, 6f, 'a', null, 0), 0.001f);

        cfg.smoothReflow = false;
        state.beginFrame(200, 10f, 20f, 0);
        state.sync("yxab", true, cfg);
        // With reflow off, 'a' is drawn at its new x of 22 at once.
        assertEquals(22f, state.layoutChar(2, 22f, 20, 6f, 'a', null, 0));
    }
}
