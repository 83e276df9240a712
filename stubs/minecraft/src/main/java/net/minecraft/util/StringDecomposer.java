// Stand-in for Minecraft's StringDecomposer (strings to styled code points), for Typing Animation's build and tests.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public class StringDecomposer {
    /** The sixteen legacy colours behind the codes §0 to §f. */
    private static final int[] COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private StringDecomposer() {
    }

    /** Visits code points with their UTF-16 index; a lone surrogate becomes U+FFFD. */
    public static boolean iterate(String text, Style style, FormattedCharSink sink) {
        for (int i = 0; i < text.length(); i++) {
            int codePoint = codePointAt(text, i);
            if (!sink.accept(i, style, codePoint)) return false;
            if (Character.isSupplementaryCodePoint(codePoint)) i++;
        }
        return true;
    }

    /**
     * Like iterate, but consumes § codes: a colour code resets the formats to the base style's and
     * sets the colour, l/m/n/k add bold/strikethrough/underline/obfuscated, r returns to the base.
     */
    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        Style current = style;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                if (++i >= text.length()) break;
                char code = Character.toLowerCase(text.charAt(i));
                int color = "0123456789abcdef".indexOf(code);
                if (color >= 0) current = style.withColor(COLORS[color]);
                else if (code == 'l') current = current.withBold(true);
                else if (code == 'm') current = current.withStrikethrough(true);
                else if (code == 'n') current = current.withUnderlined(true);
                else if (code == 'k') current = current.withObfuscated(true);
                else if (code == 'r') current = style;
                continue;
            }
            int codePoint = codePointAt(text, i);
            if (!sink.accept(i, current, codePoint)) return false;
            if (Character.isSupplementaryCodePoint(codePoint)) i++;
        }
        return true;
    }

    private static int codePointAt(String text, int i) {
        int codePoint = text.codePointAt(i);
        return Character.isSurrogate((char) codePoint) ? 0xFFFD : codePoint;
    }
}
