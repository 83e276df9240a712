// Stand-in for Minecraft's Font (a built-in 5x8 bitmap font for ASCII), for Typing Animation's build and tests.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Glyphs of '!' to '~', eight base-32 digits each: one per row from the top, bit 4 the left
     * column. Rows 0-6 hold the letter, row 7 descenders. Glyphs sit at the left of their cell.
     */
    private static final String GLYPHS =
        "GGGGG0G0KK000000AAVAVAA04FKE5U40PP248JJ0CIK8LID0GG00000048GGG840G84448G004LEL400044V440000000GGG"
        + "000V0000000000G011248GG0EHJLPHE04C4444V0EH168GV0EH161HE026AIV220VGU11HE068GUHHE0V1244440EHHEHHE0"
        + "EHHF12C000G000G000G000GG248G842000V0V000G84248G0EH124040EHNLNGF0EHHVHHH0UHHUHHU0EHGGGHE0UHHHHHU0"
        + "VGGUGGV0VGGUGGG0EHGNHHF0HHHVHHH0S88888S011111HE0HIKOKIH0GGGGGGV0HRLLHHH0HPLJHHH0EHHHHHE0UHHUGGG0"
        + "EHHHLID0UHHUKIH0FGGE11U0V4444440HHHHHHE0HHHHHA40HHHLLRH0HHA4AHH0HHA44440V1248GV0SGGGGGS0GG842110"
        + "S44444S04AH000000000000VG800000000E1FHF0GGMPHHU000EHGHE011DJHHF000EHVGF068U8888000FHHF1UGGMPHHH0"
        + "G0GGGGG0202222ICGGIKOKI0GGGGGG8000QLLHH000UHHHH000EHHHE000UHHUGG00FHHF1100MPGGG000FGE1U088U88860"
        + "00HHHHF000HHHA4000HHLLA000HA4AH000HHHF1U00V248V0488G8840GGGGGGGGG88488G0008L2000";
    /** Drawn for code points the table lacks: a hollow box. */
    private static final long UNKNOWN = glyph("VHHHHHV0");
    private static final long[] BITMAPS = new long[94];
    private static final int[] ADVANCES = new int[94];

    static {
        for (int i = 0; i < BITMAPS.length; i++) {
            BITMAPS[i] = glyph(GLYPHS.substring(i * 8, i * 8 + 8));
            // The advance is the glyph's used width plus one column of spacing; '_' gives 6.
            int right = 0;
            for (int row = 0; row < 8; row++) {
                int bits = (int) (BITMAPS[i] >>> row * 5) & 31;
                if (bits != 0) right = Math.max(right, 5 - Integer.numberOfTrailingZeros(bits));
            }
            ADVANCES[i] = right + 1;
        }
    }

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> advance(codePoint, style));

    /** Packs rows so that bit row * 5 + 4 - column is set where the glyph has a pixel. */
    private static long glyph(String rows) {
        long bits = 0;
        for (int row = 0; row < 8; row++) bits |= (long) Character.digit(rows.charAt(row), 32) << row * 5;
        return bits;
    }

    /** Pixels of the code point as drawn in this style; obfuscated text shows a random glyph of the same advance. */
    long bitmap(int codePoint, Style style) {
        if (style.isObfuscated() && codePoint != ' ') {
            int advance = advance(codePoint, Style.EMPTY);
            while (true) {
                int candidate = ThreadLocalRandom.current().nextInt(BITMAPS.length);
                if (ADVANCES[candidate] == advance) return BITMAPS[candidate];
            }
        }
        if (codePoint == ' ') return 0;
        return codePoint > ' ' && codePoint < 127 ? BITMAPS[codePoint - 33] : UNKNOWN;
    }

    /** Bold adds one column. */
    int advance(int codePoint, Style style) {
        int advance = codePoint == ' ' ? 4 : codePoint > ' ' && codePoint < 127 ? ADVANCES[codePoint - 33] : 6;
        return style.isBold() ? advance + 1 : advance;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public boolean isBidirectional() {
        return false;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
