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
    void firstSyncIsSilentThenTypingAppearsWithStyleAndEasing() {
        frame(0, "ab");
        assertTrue(state.isIdle(cfg));
        assertFalse(state.appearTransform(0, cfg, out));
        assertTrue(out.isIdentity());

        cfg.durationMs = 100;
        frame(1000, "abc");
        state.beginFrame(1050, 10f, 20f, 0);
        assertTrue(state.appearTransform(2, cfg, out));
        float slide = out.dy;
        assertTrue(slide > 0 && out.alpha < 1);
        cfg.easing = Easing.LINEAR;
        state.appearTransform(2, cfg, out);
        assertNotEquals(slide, out.dy);
        cfg.appearStyle = AppearStyle.POP;
        state.appearTransform(2, cfg, out);
        assertTrue(out.scaleX < 1 && out.dy == 0);

        state.beginFrame(1100, 10f, 20f, 0);
        assertFalse(state.appearTransform(2, cfg, out));
        assertTrue(state.isIdle(cfg));
    }

    @Test
    void staggerIsCappedByMaxStagger() {
        cfg.durationMs = 100;
        cfg.staggerMs = 30;
        cfg.maxStaggerMs = 60;
        frame(0, "");
        frame(1000, "abcdef");
        state.beginFrame(1110, 10f, 20f, 0);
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
    void deletionLeavesGhostThatFallsUntilRemoveDuration() {
        cfg.removeStyle = RemoveStyle.FALL;
        cfg.removeDurationMs = 200;
        frame(0, "abc");
        frame(100, "ac");
        assertEquals(1, state.ghostCount());
        assertEquals('b', state.ghostChar(0));
        assertEquals(16f, state.ghostX(0));
        assertFalse(state.isIdle(cfg));
        state.endFrame();
        state.beginFrame(200, 10f, 20f, 0);
        assertTrue(state.ghostTransform(0, cfg, out));
        assertTrue(out.dy > 0 && out.alpha < 1);
        state.endFrame();
        state.beginFrame(300, 10f, 20f, 0);
        state.endFrame();
        assertEquals(0, state.ghostCount());

        frame(400, "a");
        assertEquals(1, state.ghostCount());
        state.reset();
        assertEquals(0, state.ghostCount());
        frame(500, "xyz");
        assertTrue(state.isIdle(cfg));
    }

    @Test
    void insertionGlidesFollowingCharsUnlessReflowIsOff() {
        cfg.glideMs = 100;
        cfg.easing = Easing.LINEAR;
        frame(0, "ab");
        state.beginFrame(100, 10f, 20f, 0);
        state.sync("xab", true, cfg);
        assertEquals(10f, state.layoutChar(1, 16f, 20, 6f, 'a', null, 0));
        state.beginFrame(150, 10f, 20f, 0);
        assertEquals(13f, state.layoutChar(1, 16f, 20, 6f, 'a', null, 0), 0.001f);

        cfg.smoothReflow = false;
        state.beginFrame(200, 10f, 20f, 0);
        state.sync("yxab", true, cfg);
        assertEquals(22f, state.layoutChar(2, 22f, 20, 6f, 'a', null, 0));
    }

    @Test
    void caretGlidesSnapsWhenOffAndFollowsTheOrigin() {
        cfg.cursorGlideMs = 100;
        cfg.easing = Easing.LINEAR;
        state.beginFrame(0, 0f, 0f, 0);
        state.sync("", true, cfg);
        assertEquals(10f, state.caretX(10, cfg));
        state.beginFrame(50, 0f, 0f, 0);
        assertEquals(10f, state.caretX(30, cfg));
        state.beginFrame(100, 0f, 0f, 0);
        assertEquals(20f, state.caretX(30, cfg), 0.001f);
        // Moving the widget moves the caret with it instead of starting a glide.
        state.beginFrame(150, 5f, 0f, 0);
        assertEquals(35f, state.caretX(35, cfg));

        state.beginFrame(200, 5f, 0f, 0);
        state.sync("", false, cfg);
        assertEquals(0f, state.caretY(0, cfg));
        assertEquals(50f, state.caretY(50, cfg));
        cfg.smoothCursor = false;
        state.beginFrame(250, 5f, 0f, 0);
        state.sync("", true, cfg);
        assertEquals(7f, state.caretX(7, cfg));
    }
}
