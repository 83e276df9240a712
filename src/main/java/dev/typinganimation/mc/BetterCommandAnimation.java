/*
 * Animates a multi-line command editor by being called around the widget's own painting. begin()
 * reads text, scroll and layout fields by reflection and places the caret, coloredLine() or
 * rawLine() set up each drawn row, and segment() passes plain text runs to the renderer and
 * returns "" for runs it has drawn. nativeCursor() and nativeFill() hide the widget's own caret,
 * and end() finishes the animation and draws the gliding caret. beforeInput() and afterInput()
 * bracket input handling so that an accepted edit is animated on the next begin() instead of
 * resetting. Any reflective or runtime error sets failed, after which begin() does nothing and the
 * widget keeps its own rendering.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.FieldAnimationState;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.BetterCommandBlockAccess;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/** Animates Better Command Block UI around its native EditBox painter. */
public final class BetterCommandAnimation {
    /**
     * Static, so the API-change warning is logged once across all instances, while failed is
     * tracked per instance.
     */
    private static boolean warned;

    private final WidgetAnimation animation = new WidgetAnimation(FieldKind.MULTILINE);
    private final FieldAnimationState caret = new FieldAnimationState();
    private final CursorBlinkState blink = new CursorBlinkState();

    private GuiGraphicsExtractor graphics;
    private EditBox widget;
    private Font font;
    private String value = "";
    private String previous;
    private String inputBefore;
    private List<?> lines;
    private List<?> indentation;
    private List<?> offsets;
    private int horizontal;
    private int scroll;
    private int visibleLines;
    private int previousHorizontal = -1;
    private int previousScroll = -1;
    /**
     * Nesting depth of beforeInput/afterInput calls; only the outermost pair records text and
     * reports an edit, and assignment() resets only when no input is in progress.
     */
    private int inputDepth;
    private int lineStart;
    private int virtualIndent;
    private int segmentOffset;
    private boolean pendingEdit;
    private boolean active;
    private boolean failed;
    private boolean lineActive;
    private boolean selecting;
    private boolean cursorVisible;
    private boolean atEnd;
    private int cursorX;
    private int cursorY;
    private int cellWidth;
    private float caretDx;
    private float caretDy;
    private long elapsed;

    /**
     * Diagnostic counters incremented by begin() and segment().
     */
    public long frames, animatedFrames, ghostFrames, caretGlides, verticalCaretGlides, segments;

    public FieldAnimationState state() { return animation.state; }
    public boolean failed() { return failed || animation.failed; }

    public void reset() {
        animation.resetAll();
        caret.reset();
        blink.reset();
        previous = null;
        pendingEdit = false;
        active = false;
        lineActive = false;
    }

    public void assignment() {
        if (inputDepth == 0) {
            reset();
        }
    }

    public void beforeInput(Object owner) {
        // The post-increment means only the outermost call, taking depth from 0 to 1, captures the
        // text before input.
        if (inputDepth++ == 0) {
            inputBefore = ((EditBox) owner).getValue();
        }
    }

    public void afterInput(Object owner, boolean accepted) {
        // An unmatched call at depth 0 is ignored and inner calls return early; only the call that
        // brings depth back to 0 compares the text.
        if (inputDepth <= 0 || --inputDepth != 0) return;
        String before = inputBefore;
        inputBefore = null;
        String after = ((EditBox) owner).getValue();
        // Only an accepted input that really changed the text sets pendingEdit, which stops the
        // next begin() from treating the change as external.
        if (accepted && before != null && !before.equals(after)) {
            pendingEdit = true;
            TypingSounds.edited(before, after, FieldKind.MULTILINE, false);
        }
    }

    public void begin(Object owner, GuiGraphicsExtractor extractor) {
        // Cleared first so the per-row, segment and end hooks stay inert for this frame if any
        // step below returns early or fails.
        active = false;
        lineActive = false;
        graphics = extractor;
        if (failed) return;
        try {
            widget = (EditBox) owner;
            TypingConfig cfg = ConfigManager.get();
            if (!widget.isVisible() || !FieldKind.isAnimated(FieldKind.MULTILINE, cfg)) {
                reset();
                return;
            }

            font = (Font) BetterCommandBlockAccess.accessor(owner, "getFont", "getTextRenderer");
            // With a bidirectional font the state resets and active is never set, so the frame is
            // painted natively.
            if (font.isBidirectional()) {
                reset();
                return;
            }

            value = widget.getValue();
            horizontal = BetterCommandBlockAccess.number(owner, "horizontalOffset");
            scroll = BetterCommandBlockAccess.number(owner, "scrolledLines");
            visibleLines = BetterCommandBlockAccess.number(owner, "visibleLines");
            lines = (List<?>) BetterCommandBlockAccess.field(owner, "lines");
            indentation = (List<?>) BetterCommandBlockAccess.field(owner, "lineOffsets");
            offsets = (List<?>) BetterCommandBlockAccess.field(owner, "textOffsets");

            // A change of text, horizontal offset or scroll without a pending edit, such as
            // scrolling, restarts the animation instead of animating the difference.
            if (previous != null && !pendingEdit
                    && (!previous.equals(value) || previousHorizontal != horizontal
                    || previousScroll != scroll)) {
                reset();
            }
            boolean edit = pendingEdit;
            pendingEdit = false;
            if (previous == null) animation.resetAll();
            if (edit) animation.lastValue = null;
            long now = AnimationClock.nowMs();
            // The 5-pixel inset from the widget origin matches the one used for cursorX and
            // cursorY below.
            TypingRenderer.beginMultiline(animation, owner, extractor,
                    widget.getX() + 5, widget.getY() + 5, scroll, value, widget.isFocused());
            // Clip is the widget box inset by one pixel, the same box end() scissors the caret to.
            animation.setClip(widget.getX() + 1, widget.getY() + 1,
                    widget.getX() + widget.getWidth() - 1, widget.getY() + widget.getHeight() - 1);
            blink.observe(value, now);
            previous = value;
            previousHorizontal = horizontal;
            previousScroll = scroll;

            int cursor = widget.getCursorPosition();
            int highlight = ((Number) BetterCommandBlockAccess.accessor(
                    owner, "getHighlightPos", "getSelectionEnd")).intValue();
            selecting = cursor != highlight;
            cursorVisible = false;
            // The caret is placed only when the hasCommandSuggestor field is true and rows exist;
            // otherwise cursorVisible stays false and the native caret is kept.
            if (BetterCommandBlockAccess.flag(owner, "hasCommandSuggestor") && !lines.isEmpty()) {
                // Find the row holding the cursor; the last row takes any position past the others.
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.get(i);
                    int indent = ((Number) indentation.get(i)).intValue();
                    int start = ((Number) offsets.get(i)).intValue();
                    // A row is skipped while its last source index, start + length - indent, is
                    // before the cursor. E.g. start 0, line "  ab", indent 2 gives end 2: cursor 3
                    // moves on, and cursor 2 stays here with column 4.
                    if (start + line.length() - indent < cursor && i + 1 < lines.size()) continue;
                    int column = cursor - start + indent;
                    int from = Math.min(horizontal, line.length());
                    // The column is clamped into the row and to at least the horizontal offset, so
                    // substring cannot throw and a column left of the scroll measures zero width.
                    int to = Math.max(from, Math.min(column, line.length()));
                    cursorX = widget.getX() + 5 + font.width(line.substring(from, to));
                    // Rows are 10 pixels apart, counted from the first scrolled-in row.
                    cursorY = widget.getY() + 5 + 10 * (i - scroll);
                    cursorVisible = column >= horizontal && i >= scroll
                            && i < scroll + visibleLines
                            && cursorX <= widget.getX() + 5 + widget.getInnerWidth();
                    break;
                }
            }
            atEnd = cursor >= value.length();
            caret.beginFrame(now, widget.getX(), widget.getY(), 0);
            caret.sync("", widget.isFocused() && !selecting, cfg);
            // While selecting or unfocused the caret snaps, using SNAP, which is the defaults with
            // smoothCursor turned off.
            TypingConfig cursorConfig = selecting || !widget.isFocused() ? SNAP : cfg;
            // Only the offsets from the true position are kept; end() adds them back onto cursorX
            // and cursorY.
            caretDx = caret.caretX(cursorX, cursorConfig) - cursorX;
            caretDy = caret.caretY(cursorY, cursorConfig) - cursorY;
            if (caretDx != 0f || caretDy != 0f) caretGlides++;
            if (caretDy != 0f) verticalCaretGlides++;
            // Caret cell width is the width of "_" at the end of the text, or else of the whole
            // code point under the cursor so that a surrogate pair is measured as one glyph, and
            // is at least 1.
            cellWidth = atEnd ? Math.max(1, font.width("_"))
                    : Math.max(1, font.width(value.substring(cursor,
                    cursor + Character.charCount(value.codePointAt(cursor)))));
            // Time since focus, clamped at 0, sets the 300 ms blink phase used in end().
            elapsed = Math.max(0L, Util.getMillis() - ((Number)
                    BetterCommandBlockAccess.accessor(owner, "getFocusedTime",
                            "getFocusedTicks")).longValue());
            active = true;
            frames++;
            if (!animation.state.isIdle(cfg)) animatedFrames++;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            fail(failure);
        }
    }

    private static final TypingConfig SNAP = snap();

    private static TypingConfig snap() {
        TypingConfig config = TypingConfig.defaults();
        config.smoothCursor = false;
        return config;
    }

    public void coloredLine(int index) {
        lineActive = false;
        if (!active) return;
        try {
            int indent = ((Number) indentation.get(index)).intValue();
            // Source index of the row's first drawn char is text offset plus horizontal scroll
            // minus indentation, and segmentOffset restarts at 0 for each row.
            lineStart = BetterCommandBlockAccess.sourceIndex(
                    ((Number) offsets.get(index)).intValue(), indent, horizontal, 0);
            // Indentation columns still visible after horizontal scroll; they are drawn but have
            // no chars in value.
            virtualIndent = Math.max(0, indent - horizontal);
            segmentOffset = 0;
            lineActive = true;
        } catch (RuntimeException failure) {
            fail(failure);
        }
    }

    public void rawLine() {
        // Raw rows map onto value from the horizontal offset, clamped to [0, length - 1]; for an
        // empty value min gives -1 and max lifts it to 0.
        lineStart = Math.max(0, Math.min(horizontal, value.length() - 1));
        virtualIndent = 0;
        segmentOffset = 0;
        // Follows active, so raw rows are animated only in a frame whose begin() succeeded.
        lineActive = active;
    }

    public String segment(Font lineFont, String text, int x, int y, int color) {
        if (!active || !lineActive || text == null || text.isEmpty()) return text;
        int position = segmentOffset;
        // Advanced before any early return so later segments in the row keep correct positions
        // even when this one stays native.
        segmentOffset += text.length();
        // Runs containing the § formatting char are left to the native painter.
        if (text.indexOf('\u00a7') >= 0) return text;
        // Leading chars that fall in indentation are stripped, e.g. indent 4, position 1 and
        // length 6 give a prefix of 3.
        int prefix = BetterCommandBlockAccess.virtualPrefix(
                virtualIndent, 0, position, text.length());
        String plain = text.substring(prefix);
        int start = lineStart + position + prefix;
        // The remaining text must appear in value at the computed index; if the layout and the
        // text disagree, the run stays native.
        if (plain.isEmpty() || start < 0 || !value.startsWith(plain, start)) return text;
        try {
            FormattedCharSequence sequence = FormattedCharSequence.forward(plain, Style.EMPTY);
            segments++;
            // x is moved past the stripped prefix; returning "" tells the caller the run was drawn
            // here, while returning text leaves it for the native painter.
            return TypingRenderer.formattedMultilineSegment(animation, widget, lineFont,
                    sequence, plain, start, x + lineFont.width(text.substring(0, prefix)),
                    y, color, true) ? "" : text;
        } catch (RuntimeException failure) {
            fail(failure);
            return text;
        }
    }

    private boolean ownsCursor() {
        return active && widget.isFocused() && !selecting && cursorVisible;
    }

    public String nativeCursor(String text) {
        return ownsCursor() && "_".equals(text) ? "" : text;
    }

    public int nativeFill(int x0, int y0, int x1, int y1, int color) {
        // 0xFFD0D0D0 is the tint used in end(). A one-pixel fill of that height in that color is
        // the native caret, so it is drawn as color 0.
        return ownsCursor() && color == 0xFFD0D0D0 && x1 - x0 == 1
                && y1 - y0 == font.lineHeight + 2 ? 0 : color;
    }

    public void end(Object owner) {
        if (!active) return;
        try {
            if (animation.state.ghostCount() > 0) ghostFrames++;
            TypingRenderer.end(animation, owner, font, true);
            // The base phase toggles every 300 ms from focus time, and blink decides the final
            // visibility.
            if (ownsCursor() && blink.visible(elapsed / 300L % 2L == 0L, elapsed, AnimationClock.nowMs(),
                    ConfigManager.get(), true)) {
                TypingConfig cfg = ConfigManager.get();
                int x = Math.round(cursorX + caretDx);
                int y = Math.round(cursorY + caretDy);
                int color = blink.tint(0xFFD0D0D0);
                // Scissored to the same one-pixel-inset box as the animation clip and always
                // released in the finally block.
                graphics.enableScissor(widget.getX() + 1, widget.getY() + 1,
                        widget.getX() + widget.getWidth() - 1, widget.getY() + widget.getHeight() - 1);
                try {
                    if (!CursorAppearance.draw(graphics, cfg, x, y - 1, font.lineHeight + 2,
                            cellWidth, color, !atEnd)) {
                        int resolved = CursorAppearance.color(cfg, color);
                        // If CursorAppearance draws nothing, the native look is used: "_" at the
                        // end of the text, or else a one-pixel bar lineHeight + 2 tall.
                        if (atEnd) graphics.text(font, "_", x, y, resolved);
                        else graphics.fill(x, y - 1, x + 1, y + font.lineHeight + 1, resolved);
                    }
                } finally {
                    graphics.disableScissor();
                }
            }
            caret.endFrame();
        } catch (RuntimeException failure) {
            fail(failure);
        }
        active = false;
        lineActive = false;
    }

    /**
     * Logs only once per run; once failed is set, begin() returns immediately, so the widget keeps
     * its own rendering.
     */
    private void fail(Throwable failure) {
        if (!warned) {
            warned = true;
            TypingAnimationMod.LOGGER.warn(
                    "[typinganimation] Better Command Block UI API changed; retaining native editor rendering", failure);
        }
        failed = true;
        active = false;
        lineActive = false;
    }
}
