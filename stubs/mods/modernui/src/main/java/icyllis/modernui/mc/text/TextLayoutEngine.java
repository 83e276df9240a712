// Stand-in for Modern UI's TextLayoutEngine (lays text out into glyphs and advances), for Typing Animation's build and tests.
package icyllis.modernui.mc.text;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

public class TextLayoutEngine {
    /** Flag of lookupFormattedLayout: also give the advance of every UTF-16 char. */
    public static final int COMPUTE_ADVANCES = 0x1;

    private static final TextLayoutEngine INSTANCE = new TextLayoutEngine();

    public static TextLayoutEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Lays the sequence out left to right on the baseline with the game font's advances, so that
     * glyphs land where the game's own drawing puts them. Whitespace advances but has no glyph; a
     * supplementary code point's advance sits on its high surrogate.
     */
    public TextLayout lookupFormattedLayout(FormattedCharSequence text, int flags) {
        Runs runs = new Runs(Minecraft.getInstance().font);
        text.accept(runs);
        return new TextLayout(
            (flags & COMPUTE_ADVANCES) != 0 ? Arrays.copyOf(runs.advances, runs.chars) : null,
            Arrays.copyOf(runs.positions, runs.glyphs * 2),
            Arrays.copyOf(runs.glyphIds, runs.glyphs),
            runs.x);
    }

    private static final class Runs implements FormattedCharSink {
        private final Font font;
        private float[] advances = new float[16];
        private float[] positions = new float[32];
        private int[] glyphIds = new int[16];
        private int chars;
        private int glyphs;
        private float x;

        Runs(Font font) {
            this.font = font;
        }

        @Override
        public boolean accept(int index, Style style, int codePoint) {
            float advance = font.width(sink -> sink.accept(0, style, codePoint));
            int units = Character.charCount(codePoint);
            if (chars + units > advances.length) {
                advances = Arrays.copyOf(advances, advances.length * 2);
            }
            advances[chars] = advance;
            chars += units;
            if (!Character.isWhitespace(codePoint)) {
                if (glyphs == glyphIds.length) {
                    glyphIds = Arrays.copyOf(glyphIds, glyphs * 2);
                    positions = Arrays.copyOf(positions, glyphs * 4);
                }
                glyphIds[glyphs] = codePoint;
                positions[glyphs * 2] = x;
                glyphs++;
            }
            x += advance;
            return true;
        }
    }
}
