/*
 * Keeps animation state for one sign across frames: four line animations, a caret glide and a
 * caret blink, plus public counters. Each sign frame must call begin, then line for each drawn row
 * and drawCaret for the caret, then end. begin decides whether the frame is active; when it is
 * not, line returns its input unchanged and drawCaret returns false. The first error thrown marks
 * the object failed, after which begin resets everything and never activates it again.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.FieldAnimationState;
import dev.typinganimation.core.FieldKind;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Per-sign animation state: one typing animation per line plus smooth caret movement for
 * the line that is being edited.
 */
public final class SignAnimation {
    /**
     * Counters that only ever grow. frames counts active begin calls, and animatedFrames counts
     * non-idle lines, up to four per frame. The glide and ghost counters count frames in which a
     * glide or ghost was present.
     */
    public long frames;
    public long animatedFrames;
    public long caretGlides;
    public long verticalCaretGlides;
    public long ghostFrames;
    /** Caret blink state for the focused line. */
    public final CursorBlinkState cursorBlink = new CursorBlinkState();
    /**
     * -1 means no line has been observed yet, so the first observeCursor call always resets the
     * blink.
     */
    private int cursorBlinkLine = -1;

    /** Resets the blink when the focused line changes, then records the line's text. */
    public void observeCursor(int line, String text, long nowMs) {
        if (line != cursorBlinkLine) {
            cursorBlink.reset();
            cursorBlinkLine = line;
        }
        cursorBlink.observe(text, nowMs);
    }

    /**
     * One animation per sign row; line maps a draw y back to an index here.
     */
    private final WidgetAnimation[] lines = {
        new WidgetAnimation(FieldKind.SIGN),
        new WidgetAnimation(FieldKind.SIGN),
        new WidgetAnimation(FieldKind.SIGN),
        new WidgetAnimation(FieldKind.SIGN)
    };
    /**
     * Used only for caret gliding; it is synced with empty text every frame, so it never animates
     * text.
     */
    private final FieldAnimationState caret = new FieldAnimationState();
    /** Owner and graphics of the sign currently rendering; valid only during its frame. */
    private Object owner;
    private GuiGraphicsExtractor currentGraphics;
    private int lineHeight;
    private boolean active;
    private boolean failed;
    private float caretDx;
    private float caretDy;
    /**
     * Width cache, re-measured only when the font or the string reference changes. A different
     * String object with equal content is measured again.
     */
    private Font widthFont;
    private String widthValue;
    private int widthCursor = -1;
    private int fullWidth;
    private int prefixWidth;
    /**
     * Fallback cell width used until the caret position is first measured.
     */
    private int caretCellWidth = 6;

    /**
     * Must run before line, drawCaret and end each frame, and active is set only if everything
     * here succeeds. failed is never cleared, so after one error this object stays inactive.
     */
    public void begin(Object owner, GuiGraphicsExtractor graphics,
            Font font, String[] messages, int lineHeight, int focusedLine,
            int cursorPosition, boolean selectionActive) {
        this.owner = owner;
        this.currentGraphics = graphics;
        this.lineHeight = lineHeight;
        // Cleared before the try, so a frame that fails or is disabled stays inactive and has no
        // caret offset.
        active = false;
        caretDx = 0f;
        caretDy = 0f;
        try {
            var cfg = ConfigManager.get();
            // Disabled, failed or bidirectional fonts reset all state, so enabling animation again
            // starts fresh instead of animating stale text.
            if (failed || !cfg.enabled || !cfg.animateSigns
                    || font.isBidirectional()) {
                cursorBlink.reset();
                cursorBlinkLine = -1;
                for (var line : lines) {
                    line.resetAll();
                    line.frameActive = false;
                }
                caret.reset();
                return;
            }
            long now = AnimationClock.nowMs();
            for (int i = 0; i < lines.length; i++) {
                var line = lines[i];
                // Missing or null rows are animated as empty text.
                String text = i < messages.length && messages[i] != null ? messages[i] : "";
                TypingRenderer.beginMultiline(
                        line, owner, graphics, 0, 0, 0.0, text, true
                );
                if (!line.idle) {
                    animatedFrames++;
                }
            }
            // The focused line is clamped into the array; for example, focusedLine 5 with four
            // messages uses index 3.
            String current = messages[Math.max(0, Math.min(focusedLine, messages.length - 1))];
            if (current == null) {
                current = "";
            }
            int cursor = Math.max(0, Math.min(cursorPosition, current.length()));
            if (font != widthFont || current != widthValue) {
                widthFont = font;
                widthValue = current;
                fullWidth = font.width(current);
                widthCursor = -1;
            }
            if (cursor != widthCursor) {
                widthCursor = cursor;
                // The cell width is that of the code point under the cursor, or of "_" at the end.
                // For "ab" with the cursor at 1, prefixWidth = width("a") and caretCellWidth =
                // width("b").
                prefixWidth = cursor == current.length() ? fullWidth : font.width(current.substring(0, cursor));
                caretCellWidth =
                        cursor == current.length()
                                ? font.width("_")
                                : font.width(current.substring(
                                        cursor, cursor + Character.charCount(current.codePointAt(cursor))));
            }
            // Targets are relative to the sign's center. With fullWidth 40 and prefixWidth 10,
            // target = -10; with lineHeight 10, focusedLine 0 gives targetY = -20.
            int target = prefixWidth - fullWidth / 2;
            int targetY = focusedLine * lineHeight - 2 * lineHeight;
            caret.beginFrame(now, 0f, 0f, 0);
            caret.sync("", !selectionActive, cfg);
            // The offsets are the animated caret position minus the target, so they drop to zero
            // once a glide settles; drawCaret translates by them.
            caretDx = caret.caretX(target, cfg) - target;
            caretDy = caret.caretY(targetY, cfg) - targetY;
            if (caretDx != 0f || caretDy != 0f) {
                caretGlides++;
            }
            if (caretDy != 0f) verticalCaretGlides++;
            active = true;
            frames++;
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /** Routes a sign line through that line's animation while a sign frame is active. */
    public String line(Font font, String message, int x, int y,
            int color, boolean shadow) {
        if (!active || lineHeight <= 0 || message == null) {
            return message;
        }
        // Inverts the targetY mapping. With lineHeight 10, y = -20 gives row 0 and y = 10 gives
        // row 3; rows outside 0..3 pass through unanimated.
        int line = (y + 2 * lineHeight) / lineHeight;
        if (line < 0 || line >= lines.length) {
            return message;
        }
        return TypingRenderer.multilineSegment(lines[line], owner, 0, font, message, x, y, color, shadow);
    }

    /** Shift the caret modelview during drawing; false asks the caller for a static caret. */
    public boolean drawCaret(GuiGraphicsExtractor graphics,
            Font font, int x, int y, int color, int textHeight,
            boolean insert) {
        if (!active) {
            return false;
        }
        boolean pushed = false;
        try {
            var cfg = ConfigManager.get();
            color = cursorBlink.tint(color);
            // pushed records whether the push happened, so finally pops only a matrix that was
            // pushed and the pose stack stays balanced even on failure.
            graphics.pose().pushMatrix();
            pushed = true;
            graphics.pose().translate(caretDx, caretDy);
            if (!CursorAppearance.draw(
                    graphics, cfg, x, y - 1, textHeight + 1, caretCellWidth, color, insert)) {
                // Fallback when CursorAppearance does not draw: a one-pixel bar in insert mode,
                // otherwise an underscore glyph.
                int cursorColor = CursorAppearance.color(cfg, color);
                if (insert) {
                    graphics.fill(x, y - 1, x + 1, y + textHeight, cursorColor);
                } else {
                    graphics.text(font, "_", x, y, cursorColor, false);
                }
            }
            return true;
        } catch (Throwable failure) {
            fail(failure);
            return false;
        } finally {
            if (pushed) {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Counts lines that still have ghosts, then finishes each line's animation. finally clears
     * active and the graphics reference, even after an error.
     */
    public void end(
            GuiGraphicsExtractor graphics,
            Font font
    ) {
        // An inactive frame still drops the graphics reference taken in begin.
        if (!active) {
            currentGraphics = null;
            return;
        }
        try {
            for (var line : lines) {
                if (line.state.ghostCount() > 0) {
                    ghostFrames++;
                }
                TypingRenderer.end(line, owner, font, false);
            }
            caret.endFrame();
        } catch (Throwable failure) {
            fail(failure);
        } finally {
            active = false;
            currentGraphics = null;
        }
    }

    /**
     * Reports the error through the first line's animation, on behalf of the current owner.
     */
    private void fail(Throwable failure) {
        failed = true;
        active = false;
        TypingRenderer.fail(lines[0], owner, failure);
    }
}
