package dev.typinganimation.mc;

import dev.typinganimation.core.CharTransform;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.mixin.StringSplitterAccessor;

import java.util.Arrays;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Draws animated text glyph by glyph. Per widget and frame: beginMultiline, then any segment calls
 * (and caret for a widget's own caret), then end. Every failure goes through fail, after which the
 * widget keeps the game's drawing. Rendering runs on the client thread only, so the scratch
 * buffers below are shared.
 */
public final class TypingRenderer {
    /** The first rendering failure, or null. */
    public static Throwable firstError;
    /** Glyphs the renderer drew itself, ghosts included. */
    public static long statGlyphs;
    /** Frames in which a widget's own caret was off its target, gliding. */
    public static long statCaretOffsets;
    /** Draws every eligible segment glyph by glyph even at rest, to compare with the game's drawing. */
    public static boolean debugForcePerChar;

    private static final CharTransform TRANSFORM = new CharTransform();
    private static int[] codePoints = new int[64];
    private static int[] indexes = new int[64];
    private static Style[] styles = new Style[64];
    private static int length;
    private static boolean matches;

    private TypingRenderer() {
    }

    /**
     * Decides whether the renderer takes part in this frame (frameActive) and whether anything
     * animates (idle), and syncs value into the widget's state. Every change since the last frame
     * animates; callers reset the widget on a change that was not typed (the edit-box mixins on
     * setValue), so it is adopted without effects. While the kind is off the state is reset so
     * turning it back on replays nothing. Unfocused under onlyWhenFocused the value is synced
     * without effects and the frame stays idle, so the game draws it while glyph positions are
     * still recorded for an edit made right after focusing.
     */
    public static void beginMultiline(WidgetAnimation anim, Object owner, GuiGraphicsExtractor graphics,
            int x, int y, double scroll, String value, boolean focused) {
        anim.frameActive = false;
        anim.idle = true;
        anim.graphics = null;
        if (anim.failed) {
            return;
        }
        try {
            TypingConfig cfg = ConfigManager.get();
            boolean on = anim.forceAnimate ? cfg.enabled : FieldKind.isAnimated(anim.kind, cfg);
            if (!on || value == null) {
                anim.resetAll();
                return;
            }
            boolean quiet = cfg.onlyWhenFocused && !focused;
            anim.state.beginFrame(AnimationClock.nowMs(), x, y, scroll);
            anim.state.sync(value, !quiet, cfg);
            anim.lastValue = value;
            anim.originX = x;
            anim.originY = y;
            anim.graphics = graphics;
            anim.idle = quiet || anim.state.isIdle(cfg) && !debugForcePerChar;
            anim.frameActive = true;
            anim.countFrame();
        } catch (Throwable failure) {
            fail(anim, owner, failure);
        }
    }

    /**
     * A plain line or part of one starting at value index start. Returns "" when the renderer drew
     * it, so the game's call draws nothing, otherwise text unchanged. Text with § codes stays with
     * the game, since its glyphs do not line up with the value.
     */
    public static String multilineSegment(WidgetAnimation anim, Object owner, int start, Font font, String text,
            int x, int y, int color, boolean shadow) {
        if (text == null || text.indexOf('\u00a7') >= 0) {
            return text;
        }
        return formattedMultilineSegment(anim, owner, font, FormattedCharSequence.forward(text, Style.EMPTY), text,
                start, x, y, color, shadow) ? "" : text;
    }

    /**
     * A styled run whose visited code points are plain, which starts at value index start. Every
     * glyph's position is recorded even at rest; returns true when the renderer drew the run (the
     * frame is not idle), false when the game must draw it: inactive or idle frames, a run that
     * does not match the value, or a failure.
     */
    public static boolean formattedMultilineSegment(WidgetAnimation anim, Object owner, Font font,
            FormattedCharSequence sequence, String plain, int start, int x, int y, int color, boolean shadow) {
        String value = anim.lastValue;
        if (!anim.frameActive || plain == null || value == null || start < 0 || !value.startsWith(plain, start)) {
            return false;
        }
        GuiGraphicsExtractor graphics = anim.graphics;
        boolean clip = false;
        try {
            if (!collect(sequence, plain, start)) {
                return false;
            }
            TypingConfig cfg = ConfigManager.get();
            StringSplitter.WidthProvider widths =
                    ((StringSplitterAccessor) font.getSplitter()).typinganimation$widthProvider();
            boolean record = !anim.idle;
            if (record && anim.clipped) {
                graphics.enableScissor(anim.clipX0, anim.clipY0, anim.clipX1, anim.clipY1);
                clip = true;
            }
            float cx = x;
            for (int i = 0; i < length; i++) {
                int ch = codePoints[i];
                // The font's own advance, so glyphs at rest land where the game's string puts them.
                float advance = widths.getWidth(ch, styles[i]);
                float penX = anim.state.layoutChar(indexes[i], cx, y, advance, ch, styles[i], color);
                cx += advance;
                if (record && ch != ' ') {
                    anim.state.appearTransform(indexes[i], cfg, TRANSFORM);
                    drawGlyph(graphics, font, ch, styles[i], penX, y, advance, TRANSFORM, color, shadow, i == 0);
                }
            }
            return record;
        } catch (Throwable failure) {
            fail(anim, owner, failure);
            return false;
        } finally {
            if (clip) {
                graphics.disableScissor();
            }
            Arrays.fill(styles, 0, length, null);
            length = 0;
        }
    }

    /**
     * Visits the sequence into the scratch buffers; false when its code points are not those of
     * plain. Indexes are UTF-16 indexes into the value, one per code point.
     */
    private static boolean collect(FormattedCharSequence sequence, String plain, int start) {
        length = 0;
        matches = true;
        int[] at = {0};
        sequence.accept((index, style, codePoint) -> {
            int k = at[0];
            if (k >= plain.length() || plain.codePointAt(k) != codePoint) {
                matches = false;
                return false;
            }
            if (length == codePoints.length) {
                codePoints = Arrays.copyOf(codePoints, length * 2);
                indexes = Arrays.copyOf(indexes, length * 2);
                styles = Arrays.copyOf(styles, length * 2);
            }
            codePoints[length] = codePoint;
            indexes[length] = start + k;
            styles[length++] = style == null ? Style.EMPTY : style;
            at[0] = k + Character.charCount(codePoint);
            return true;
        });
        return matches && at[0] == plain.length();
    }

    /**
     * Draws one glyph at pen position x with t applied, in the caller's pose and scissor. Without
     * an effect at a whole-unit x it is the game's own draw of that glyph, so at rest the result
     * is pixel-identical to the game's string. firstOfRun is part of the callers' contract; each
     * glyph here is drawn on its own either way.
     */
    public static void drawGlyph(GuiGraphicsExtractor graphics, Font font, int ch, Style style, float x, int y,
            float advance, CharTransform t, int color, boolean shadow, boolean firstOfRun) {
        Style glyphStyle = style == null ? Style.EMPTY : style;
        int shown = t.codePoint >= 0 ? t.codePoint : ch;
        FormattedCharSequence glyph = sink -> sink.accept(0, glyphStyle, shown);
        statGlyphs++;
        if (t.isIdentity() && x == (int) x) {
            graphics.text(font, glyph, (int) x, y, color, shadow);
            return;
        }
        int alpha = Math.round((color >>> 24) * Math.max(0F, Math.min(1F, t.alpha)));
        if (alpha == 0) {
            return;
        }
        // Scale and rotation pivot on the glyph's centre, then the offset moves it.
        float pivotX = advance / 2F;
        float pivotY = font.lineHeight / 2F;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x + pivotX + t.dx, y + pivotY + t.dy);
            pose.rotate(t.rotation);
            pose.scale(t.scaleX, t.scaleY);
            pose.translate(-pivotX, -pivotY);
            graphics.text(font, glyph, 0, 0, alpha << 24 | color & 0xFFFFFF, shadow);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * The widget's own caret, between beginMultiline and end of an active frame: glides it toward
     * (x, y), or jumps there while glide is false (a selection) or after a reset, then draws
     * it when it blinks on, through CursorAppearance with the game's shape as the fallback. color
     * is the game's caret colour for the current mode; elapsedMs is what the game's blink counts
     * (shown for 300 ms of every 600).
     */
    public static void caret(WidgetAnimation anim, Object owner, Font font, int x, int y, int cellWidth, int color,
            boolean insert, boolean shadow, boolean glide, long elapsedMs) {
        if (!anim.frameActive) {
            return;
        }
        GuiGraphicsExtractor graphics = anim.graphics;
        boolean pushed = false;
        try {
            TypingConfig cfg = ConfigManager.get();
            long now = AnimationClock.nowMs();
            // An inactive sync makes the caret state jump to its target this frame.
            anim.caret.beginFrame(now, anim.originX, anim.originY, 0);
            anim.caret.sync("", glide && anim.caretTargetValid, cfg);
            anim.caretTargetValid = true;
            anim.caretDx = anim.caret.caretX(x, cfg) - x;
            anim.caretDy = anim.caret.caretY(y, cfg) - y;
            anim.caret.endFrame();
            if (anim.caretDx != 0F || anim.caretDy != 0F) {
                statCaretOffsets++;
            }
            anim.cursorBlink.observe(anim.lastValue, now);
            if (!anim.cursorBlink.visible(elapsedMs / 300L % 2L == 0L, elapsedMs, now, cfg, true)) {
                return;
            }
            int tinted = anim.cursorBlink.tint(color);
            graphics.pose().pushMatrix();
            pushed = true;
            graphics.pose().translate(anim.caretDx, anim.caretDy);
            if (!CursorAppearance.draw(graphics, cfg, x, y - 1, font.lineHeight + 2, cellWidth, tinted, insert)) {
                int resolved = CursorAppearance.color(cfg, tinted);
                if (insert) {
                    graphics.fill(x, y - 1, x + 1, y + 1 + font.lineHeight, resolved);
                } else {
                    graphics.text(font, "_", x, y, resolved, shadow);
                }
            }
        } catch (Throwable failure) {
            fail(anim, owner, failure);
        } finally {
            if (pushed) {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Draws the ghosts of deleted glyphs (inside the clip), closes the state's frame and records
     * whether it was idle. Safe in a frame that never began or already failed.
     */
    public static void end(WidgetAnimation anim, Object owner, Font font, boolean shadow) {
        if (!anim.frameActive) {
            anim.finishFrame();
            return;
        }
        GuiGraphicsExtractor graphics = anim.graphics;
        boolean clip = false;
        try {
            TypingConfig cfg = ConfigManager.get();
            var state = anim.state;
            if (state.ghostCount() > 0 && anim.clipped) {
                graphics.enableScissor(anim.clipX0, anim.clipY0, anim.clipX1, anim.clipY1);
                clip = true;
            }
            for (int i = 0; i < state.ghostCount(); i++) {
                if (state.ghostTransform(i, cfg, TRANSFORM)) {
                    Style style = state.ghostStyle(i) instanceof Style s ? s : Style.EMPTY;
                    drawGlyph(graphics, font, state.ghostChar(i), style, state.ghostX(i), state.ghostY(i),
                            state.ghostAdvance(i), TRANSFORM, state.ghostColor(i), shadow, i == 0);
                }
            }
            state.endFrame();
        } catch (Throwable failure) {
            fail(anim, owner, failure);
        } finally {
            if (clip) {
                graphics.disableScissor();
            }
            anim.finishFrame();
        }
    }

    /**
     * Latches the widget's failure, so it keeps the game's drawing from now on, and keeps and logs
     * only the first error.
     */
    public static void fail(WidgetAnimation anim, Object owner, Throwable failure) {
        anim.failed = true;
        anim.frameActive = false;
        if (firstError == null) {
            firstError = failure;
            TypingAnimationMod.LOGGER.warn("[typinganimation] Typing animation failed in {}; keeping the game's text drawing",
                    owner == null ? "a widget" : owner.getClass().getName(), failure);
        }
    }
}
