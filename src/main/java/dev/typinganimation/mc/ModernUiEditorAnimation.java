/*
 * Draws typing animations for an EditBox line rendered through Modern UI, acting as the sink that
 * checks each styled text run against the box's value. begin validates the frame and records
 * scroll, clip and the starting pose translation. Each text call consumes one run, advances
 * nextIndex through the value, and lays out every character in the shared state. When the
 * animation is not idle, it also draws the non-space glyphs itself. end clears the value and
 * passes the shadow flag to TypingRenderer.end. Calls run as begin, any number of text calls, then
 * end; a null value makes text decline until the next begin.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.CharTransform;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.compat.ModernUiTextLayoutAccess;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public final class ModernUiEditorAnimation implements FormattedCharSink {
    /**
     * Opened on first use and shared by all instances.
     */
    private static ModernUiTextLayoutAccess layoutAccess;

    private final CharTransform transform = new CharTransform();
    /**
     * Styles of the current run, indexed like the run and doubled in size when full.
     */
    private Style[] styles = new Style[64];
    private String value;
    private int nextIndex;
    private int length;
    /**
     * -1 means no valid scroll is recorded, so the next accepted frame resets the animation.
     */
    private int lastScroll = -1;
    private float baseX;
    private float baseY;
    private boolean matches;
    private boolean decorated;
    private boolean shadow;

    public void begin(
        WidgetAnimation anim,
        EditBox box,
        GuiGraphicsExtractor graphics,
        int x,
        int y,
        int scroll,
        String value,
        boolean nativeOnly
    ) {
        this.value = value;
        // Right-to-left languages, text rejected by simpleText, or a scroll outside 0 to
        // value.length() cannot be mapped to value indices; the animation resets and text declines
        // every run.
        if (nativeOnly
            || Language.getInstance().isDefaultRightToLeft()
            || !ModernUiTextLayoutAccess.simpleText(value)
            || scroll < 0
            || scroll > value.length()) {
            anim.resetAll();
            this.value = null;
            lastScroll = -1;
            return;
        }
        // A new scroll offset changes which characters are visible, so earlier animation state is
        // discarded.
        if (scroll != lastScroll) {
            anim.resetAll();
            lastScroll = scroll;
        }
        TypingRenderer.beginMultiline(anim, box, graphics, x, y, scroll, value, box.isFocused());
        if (anim.frameActive) {
            // The clip spans the box's full width and the line's rows from y-1 to y+11.
            anim.setClip(box.getX(), y - 1, box.getX() + box.getWidth(), y + 11);
            nextIndex = scroll;
            // Pose translation at line start; text compares later translations against it to find
            // each run's offset.
            baseX = graphics.pose().m20();
            baseY = graphics.pose().m21();
            shadow = true;
        }
    }

    @Override
    public boolean accept(int index, Style style, int codePoint) {
        // Characters are compared in order from nextIndex, each code point against one UTF-16 char
        // of the value.
        var valueIndex = nextIndex + length;
        if (valueIndex >= value.length() || codePoint != value.charAt(valueIndex)) {
            matches = false;
            return false;
        }
        if (length == styles.length) {
            styles = Arrays.copyOf(styles, styles.length * 2);
        }
        styles[length++] = style;
        decorated |= style.isUnderlined() || style.isStrikethrough() || style.isObfuscated();
        return true;
    }

    public boolean text(
        WidgetAnimation anim,
        EditBox box,
        GuiGraphicsExtractor graphics,
        Font font,
        FormattedCharSequence sequence,
        int x,
        int y,
        int color,
        boolean shadow
    ) {
        if (!anim.frameActive || value == null) {
            return false;
        }
        length = 0;
        matches = true;
        decorated = false;
        boolean animated = false;
        try {
            sequence.accept(this);
            if (!matches) {
                anim.resetAll();
                value = null;
                return false;
            }
            if (length == 0) {
                return false;
            }
            var start = nextIndex;
            // nextIndex advances even for runs left undrawn, so the next run is compared at the
            // right position.
            nextIndex += length;
            if (decorated) {
                return false;
            }
            if (layoutAccess == null) {
                layoutAccess = ModernUiTextLayoutAccess.open(FormattedCharSequence.class);
            }
            var layout = layoutAccess.layout(sequence);
            if (!layout.separable(value, start, length)) {
                return false;
            }
            // Horizontal offset of this draw from the line origin, in unscaled units.
            var pose = graphics.pose();
            // Projects the translation change onto the pose's x axis and divides by the squared
            // scale. Example: m00 2, m01 0 and m20 10 past baseX gives 10*2/4 = 5.
            var scale2 = pose.m00() * pose.m00() + pose.m01() * pose.m01();
            var scroll = ((pose.m20() - baseX) * pose.m00() +
                (pose.m21() - baseY) * pose.m01()) / scale2;
            // A zero scale makes the division non-finite, and the run is then declined.
            if (!Float.isFinite(scroll)) {
                return false;
            }
            this.shadow = shadow;

            var state = anim.state;
            var cfg = ConfigManager.get();
            var record = !anim.idle;
            if (record) {
                // Characters are laid out at x + scroll; translating by -scroll puts the glyphs
                // back where the original call would draw them.
                pose.pushMatrix();
                pose.translate(-scroll, 0.0f);
            }
            try {
                if (record) {
                    graphics.enableScissor(anim.clipX0, anim.clipY0, anim.clipX1, anim.clipY1);
                }
                try {
                    var cx = x + scroll;
                    for (var i = 0; i < length; i++) {
                        var idx = start + i;
                        int ch = value.charAt(idx);
                        var advance = layout.advances()[i];
                        // layoutChar runs for every character, even when idle, so the state keeps
                        // current positions.
                        var penX = state.layoutChar(idx, cx, y, advance, ch, styles[i], color);
                        cx += advance;
                        if (record && ch != ' ') {
                            animated = true;
                            state.appearTransform(idx, cfg, transform);
                            TypingRenderer.drawGlyph(
                                graphics,
                                font,
                                ch,
                                styles[i],
                                penX,
                                y,
                                advance,
                                transform,
                                color,
                                shadow,
                                i == 0
                            );
                        }
                    }
                } finally {
                    // Scissor and matrix are undone in reverse order, also when drawing throws.
                    if (record) {
                        graphics.disableScissor();
                    }
                }
            } finally {
                if (record) {
                    pose.popMatrix();
                }
            }
            return record;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            TypingRenderer.fail(anim, box, failure);
            // Reports whether any glyph was already drawn before the failure.
            return animated;
        } finally {
            // Clears only the filled slots, so the array keeps no style references between runs.
            Arrays.fill(styles, 0, length, null);
        }
    }

    public void end(WidgetAnimation anim, EditBox box, Font font) {
        value = null;
        // The flag comes from the last handled run, or is the true set by begin when no run was
        // handled.
        TypingRenderer.end(anim, box, font, shadow);
    }
}
