/*
 * Replaces the text and caret drawing of a multiline command editor, reached by reflection through
 * CommandBlockOverhaulAccess, with animated rendering. Each frame, begin reads the editor's value,
 * wrapped lines, scroll and cursor and prepares the shared WidgetAnimator plus a separate caret
 * glide state. line then draws each wrapped line itself, returning true when it did, and end draws
 * ghosts and the caret inside a scissor and closes the frame. beforeInput and afterInput bracket
 * user edits so that a changed value animates as typing instead of resetting. Any reflective or
 * runtime failure disables the instance for good and logs once.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.FieldAnimationState;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.CommandBlockOverhaulAccess;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;

public final class CommandBlockOverhaulAnimation {

    private final WidgetAnimator animation =
            new WidgetAnimator(FieldKind.MULTILINE);
    /**
     * Caret-only state, always synced with an empty string, so it tracks cursor movement and never
     * text.
     */
    private final FieldAnimationState caret = new FieldAnimationState();
    private final CursorBlinkState blink = new CursorBlinkState();
    private EditBox box;
    private GuiGraphics graphics;
    private Font font;
    private List<String> lines;
    private int[] starts;
    /**
     * Value seen by the last active begin; null means the next begin makes no change comparison.
     */
    private String previous;
    private String value;
    /**
     * Captured only by the outermost beforeInput; inputDepth counts nested input calls so that
     * only the outermost pair compares values.
     */
    private String inputBefore;
    private int inputDepth;
    private int cursor;
    private int cursorX;
    private int cursorY;
    private int scroll;
    private int cellWidth;
    private int appendColor;
    /**
     * Set when afterInput saw a real change, so the next begin treats a new value as typing rather
     * than resetting; every begin clears it.
     */
    private boolean pendingEdit;
    private boolean active;
    private boolean failed;
    private boolean clipOpen;
    private boolean selecting;
    private boolean insert;
    private boolean cursorVisible;
    /**
     * Static, so the API-change warning is logged once for all instances.
     */
    private static boolean warned;
    private float caretDx;
    private float caretDy;
    private long elapsed;
    /**
     * Diagnostic counters, only ever incremented by begin and end.
     */
    public long frames;
    public long animatedFrames;
    public long ghostFrames;
    public long caretGlides;
    public long verticalCaretGlides;

    public FieldAnimationState state() {
        return animation.state;
    }

    public boolean failed() {
        return failed || animation.failed;
    }

    /**
     * While a selection exists the caret is not drawn here.
     */
    public boolean ownsCaret() {
        return active && !selecting;
    }

    public void reset() {
        animation.disable();
        animation.state.reset();
        caret.reset();
        blink.reset();
        previous = null;
        pendingEdit = false;
    }

    public void assignment() {
        // A value assigned during user input is handled by afterInput, so only assignments outside
        // an input bracket drop the animation.
        if (inputDepth == 0) reset();
    }

    public void beforeInput(Object owner) {
        // Depth is incremented even when already nested, but only the first call captures the
        // value.
        if (failed || inputDepth++ != 0) return;
        inputBefore = ((EditBox)owner).getValue();
    }

    public void afterInput(Object owner) {
        // Only the call that brings depth back to zero compares; the <= 0 guard keeps an unmatched
        // afterInput from driving depth negative.
        if (failed || inputDepth <= 0 || --inputDepth != 0) return;
        String before = inputBefore; inputBefore = null;
        String after = ((EditBox)owner).getValue();
        if (before == null || before.equals(after)) return;
        pendingEdit = true;
        TypingSounds.edited(before, after, FieldKind.MULTILINE, false);
    }

    @SuppressWarnings("unchecked")
    public void begin(Object owner, GuiGraphics g) {
        // Clearing active before the failed check makes line and end do nothing for a failed
        // instance.
        active = false; graphics = g; box = (EditBox)owner;
        if (failed) return;
        try {
            TypingConfig cfg = ConfigManager.get();
            if (!box.visible || !FieldKind.isAnimated(
                    FieldKind.MULTILINE, cfg)) { reset(); return; }
            font = (Font)CommandBlockOverhaulAccess.field(owner, "font");
            if (font.isBidirectional()) { reset(); return; }
            value = box.getValue();
            scroll = CommandBlockOverhaulAccess.number(owner, "scrolledLines");
            // A value change that no input bracket explains, or a scroll change with the same
            // value, restarts the animation.
            if (previous != null && ((!previous.equals(value) && !pendingEdit)
                    || (previous.equals(value) && previousScroll != scroll))) reset();
            pendingEdit = false;
            lines = (List<String>)CommandBlockOverhaulAccess.field(owner, "lines");
            formatted = (List<?>)CommandBlockOverhaulAccess.field(owner, "formattedLines");
            // Line start offsets are recomputed only when value, wrapped lines or box size change;
            // lines is copied so later edits to the editor's list still register as a mismatch.
            if (cachedLines == null || !value.equals(cachedValue) || !cachedLines.equals(lines)
                    || cachedWidth != box.getWidth() || cachedHeight != box.getHeight()) {
                starts = CommandBlockOverhaulAccess.lineStarts(value, lines);
                cachedLines = List.copyOf(lines); cachedValue = value;
                cachedWidth = box.getWidth(); cachedHeight = box.getHeight();
            }
            int height = CommandBlockOverhaulAccess.number(owner, "lineHeight");
            // Bordered editors inset their text by 4 pixels on each side.
            int padding = ((Boolean)CommandBlockOverhaulAccess.field(owner, "bordered")).booleanValue() ? 4 : 0;
            long now = Util.getMillis();
            animation.font = font;
            animation.shadow = true; animation.lastValue = value;
            boolean continuous = animation.touch(now);
            // The origin is the top of the unscrolled content: box y 100, scroll 2 and line height
            // 9 give 82.
            animation.state.beginFrame(now, box.getX(), box.getY() - scroll * height, scroll);
            animation.state.sync(value, continuous && animation.animate(cfg, box.isFocused()), cfg);
            animation.idle = animation.state.isIdle(cfg) && !TypingRenderer.forcePerChar;
            animation.active = true;
            // Probe once for applyUserEdit to choose the clip inset.
            if (nativeClip == null) {
                try { owner.getClass().getMethod("applyUserEdit", String.class, int.class);
                      nativeClip = true; }
                catch (NoSuchMethodException absent) { nativeClip = false; }
            }
            // A found method or a border gives a 1-pixel inset, so a 200-wide box at x 10 clips to
            // 11..209.
            int inset = nativeClip || padding > 0 ? 1 : 0;
            clipLeft = box.getX() + inset; clipTop = box.getY() + inset;
            clipRight = box.getX() + box.getWidth() - inset;
            clipBottom = box.getY() + box.getHeight() - inset;
            animation.setClip(clipLeft, clipTop, clipRight, clipBottom);
            blink.observe(value, now);
            cursor = box.getCursorPosition();
            selecting = CommandBlockOverhaulAccess.number(owner, "highlightPos") != cursor;
            // Insert-style caret when the cursor is inside the text or the value is already at
            // maxLength, since appending is then impossible.
            insert = cursor < value.length() || value.length()
                    >= CommandBlockOverhaulAccess.number(owner, "maxLength");
            int row = CommandBlockOverhaulAccess.number(owner, "cursorLine");
            int inRow = CommandBlockOverhaulAccess.number(owner, "cursorIndexInLine");
            int visible = CommandBlockOverhaulAccess.number(owner, "visibleLines");
            cursorVisible = box.isFocused() && row >= scroll && row < scroll + visible
                    && row < lines.size();
            // The exception is caught below and disables the instance instead of indexing outside
            // lines.
            if (row < 0 || row >= lines.size()) throw new IllegalArgumentException(
                    "Invalid command editor cursor row");
            var indents = (List<Integer>)CommandBlockOverhaulAccess.field(owner, "indentLevels");
            String rowText = lines.get(row);
            int rowPosition = Math.min(inRow, rowText.length());
            // The prefix width is remeasured only when the row text or the position in it changes.
            if (rowPosition != cursorLinePosition || !rowText.equals(cursorLineText)) {
                cursorPrefixWidth = font.width(rowText.substring(0, rowPosition));
                cursorLineText = rowText;
                cursorLinePosition = rowPosition;
            }
            // Indent level 2 with indentation 4 and a space 4 pixels wide adds 32 pixels before
            // the measured prefix.
            cursorX = box.getX() + padding + indents.get(row)
                    * CommandBlockOverhaulAccess.number(owner, "indentation") * font.width(" ")
                    + cursorPrefixWidth;
            // Cursor row 5 with scroll 3 and line height 9 lands 18 pixels below the top padding.
            cursorY = box.getY() + padding + (row - scroll) * height;
            caret.beginFrame(now, box.getX(), box.getY() - scroll * height, scroll);
            caret.sync("", !selecting && (!cfg.onlyWhenFocused || box.isFocused()), cfg);
            // Selecting, or being unfocused when onlyWhenFocused is set, uses SNAP so the caret
            // jumps instead of gliding.
            TypingConfig caretConfig = !selecting && (!cfg.onlyWhenFocused || box.isFocused()) ? cfg : SNAP;
            caretDx = caret.caretX(cursorX, caretConfig) - cursorX;
            caretDy = caret.caretY(cursorY, caretConfig) - cursorY;
            if (caretDx != 0f || caretDy != 0f) caretGlides++;
            if (caretDy != 0f) verticalCaretGlides++;
            cellWidth = animation.cursorCellWidth(cursor);
            // The caret colour follows the editor's editable or uneditable text colour.
            appendColor = ((Number)CommandBlockOverhaulAccess.accessor(owner,
                    (Boolean)CommandBlockOverhaulAccess.accessor(owner, "getIsEditable")
                    ? "getTextColor" : "getTextColorUneditable")).intValue();
            // Clamped at zero so a focus time ahead of now cannot make the blink phase negative.
            elapsed = Math.max(0L, now - ((Number)CommandBlockOverhaulAccess.accessor(owner, "getFocusedTime")).longValue());
            previous = value; previousScroll = scroll; active = true; frames++;
            if (!animation.state.isIdle(cfg)) animatedFrames++;
        } catch (ReflectiveOperationException | RuntimeException exception) { fail(exception); }
    }

    /**
     * Defaults with smoothCursor off, making caretX and caretY return the target position.
     */
    private static final TypingConfig SNAP = snap();

    private static TypingConfig snap() {
        TypingConfig cfg = TypingConfig.defaults();
        cfg.smoothCursor = false;
        return cfg;
    }

    /**
     * Returns false to leave a line to native drawing when no frame is active, the index has no
     * start offset, or the text differs from the cached line.
     */
    public boolean line(GuiGraphics g, String text, int x, int y, int color, int index) {
        if (!active) return false;
        try {
            if (index < 0 || index >= starts.length
                    || !lines.get(index).equals(text)) return false;
            // Formatted sequences keep their styling; starts[index] maps the line to its offset in
            // the whole value.
            if (index < formatted.size() && formatted.get(index) instanceof FormattedCharSequence sequence) {
                TypingRenderer.drawSequence(g, font, sequence, x, y, color, true, animation, starts[index],
                        text.length());
            } else {
                TypingRenderer.drawPlain(g, font, text, x, y, color, true, animation, starts[index]);
            }
            return true;
        } catch (RuntimeException exception) { fail(exception); return false; }
    }

    /**
     * Null until the first begin probes for applyUserEdit; the result is then kept for this
     * instance.
     */
    private Boolean nativeClip;
    private int clipLeft, clipTop, clipRight, clipBottom;
    private String cursorLineText;
    /**
     * -1 forces the first prefix measurement.
     */
    private int cursorLinePosition = -1;
    private int cursorPrefixWidth;
    /**
     * Scroll from the last active frame, compared only when the value is unchanged.
     */
    private int previousScroll;
    private List<String> cachedLines;
    private String cachedValue;
    private int cachedWidth, cachedHeight;
    private List<?> formatted;

    /**
     * Ghosts and the caret are drawn under the scissor from begin; the finally block disables the
     * scissor only if it was enabled and always clears active so line stops drawing until the next
     * begin.
     */
    public void end(Object owner) {
        try {
            if (active) {
                graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
                clipOpen = true;
                if (animation.state.ghostCount() > 0) ghostFrames++;
                TypingRenderer.drawGhosts(graphics, animation);
                if (ownsCaret() && cursorVisible) {
                    TypingConfig cfg = ConfigManager.get();
                    // The fallback phase passed to blink is on during the first 300 ms of each 600
                    // ms: elapsed 450 gives 1, hidden.
                    boolean visible = blink.visible(elapsed / 300L % 2L == 0L, elapsed, Util.getMillis(), cfg, true);
                    if (visible) {
                        // Adds the glide offsets from begin to the target position.
                        int x = Math.round(cursorX + caretDx), y = Math.round(cursorY + caretDy);
                        int color = blink.tint(insert ? 0xFFD0D0D0 : appendColor);
                        // When CursorAppearance declines, an insert caret is a 1-pixel bar 11
                        // pixels tall and an append caret is an underscore.
                        if (!CursorAppearance.draw(graphics, cfg, x, y - 1, 11, cellWidth, color, insert)) {
                            if (insert) graphics.fill(RenderType.guiOverlay(), x, y - 1, x + 1, y + 10, CursorAppearance.color(cfg, color));
                            else graphics.drawString(font, "_", x, y, CursorAppearance.color(cfg, color));
                        }
                    }
                }
                // Both states end their frame only after ghosts and caret are drawn.
                TypingRenderer.endFrame(animation, owner); caret.endFrame();
            }
        } catch (RuntimeException exception) { fail(exception); }
        finally { if (clipOpen) { graphics.disableScissor(); clipOpen = false; } active = false; }
    }

    /**
     * Marks this instance failed so later begins return at once, leaving the editor's native
     * rendering.
     */
    private void fail(Throwable failure) {
        if (!warned) {
            warned = true;
            TypingAnimationMod.LOGGER.warn("[typinganimation] CommandBlockUIOverhaul text API changed; retaining its native rendering", failure);
        }
        failed = true; active = false;
    }
}
