// Stand-in for Scholar's formatted string, for Typing Animation's build and tests.
package io.github.mortuusars.scholar.client.gui.widget.textbox.text;

import java.util.Arrays;

/**
 * Plain text with the § formatting of each char: a colour code replaces the formats, l, m, n, o and
 * k add one, r clears them. Immutable; edits return a new string.
 */
public final class FormattedString {
    private final String plain;
    /** The codes in force for each char of plain, e.g. "§c§l"; a surrogate pair's halves share them. */
    private final String[] formats;

    private FormattedString(String plain, String[] formats) {
        this.plain = plain;
        this.formats = formats;
    }

    public static FormattedString parse(String text) {
        StringBuilder plain = new StringBuilder();
        StringBuilder active = new StringBuilder();
        String[] formats = new String[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\u00a7') {
                formats[plain.length()] = active.toString();
                plain.append(c);
            } else if (++i < text.length()) {
                char code = Character.toLowerCase(text.charAt(i));
                if (code == 'r' || "0123456789abcdef".indexOf(code) >= 0) active.setLength(0);
                if ("0123456789abcdeflmnok".indexOf(code) >= 0 && active.indexOf("\u00a7" + code) < 0) {
                    active.append('\u00a7').append(code);
                }
            }
        }
        return new FormattedString(plain.toString(), Arrays.copyOf(formats, plain.length()));
    }

    public String toStringWithoutFormatting() {
        return plain;
    }

    /** The text with its § codes: only the change is written where formats grow, §r first where they shrink. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        String current = "";
        for (int i = 0; i < plain.length(); i++) {
            if (!formats[i].equals(current)) {
                out.append(formats[i].startsWith(current) ? formats[i].substring(current.length()) : "\u00a7r" + formats[i]);
                current = formats[i];
            }
            out.append(plain.charAt(i));
        }
        return out.toString();
    }

    /** Chars from (inclusive) to (exclusive), UTF-16 indices, with their formats. */
    public FormattedString substring(int from, int to) {
        String[] part = new String[to - from];
        System.arraycopy(formats, from, part, 0, part.length);
        return new FormattedString(plain.substring(from, to), part);
    }

    /** Replaces chars from to to with plain text in the formats of the char before it (or the first one). */
    public FormattedString replace(int from, int to, String text) {
        String format = from > 0 ? formats[from - 1] : plain.isEmpty() || to >= plain.length() ? "" : formats[to];
        String[] next = new String[plain.length() - (to - from) + text.length()];
        System.arraycopy(formats, 0, next, 0, from);
        Arrays.fill(next, from, from + text.length(), format);
        System.arraycopy(formats, to, next, from + text.length(), plain.length() - to);
        return new FormattedString(plain.substring(0, from) + text + plain.substring(to), next);
    }
}
