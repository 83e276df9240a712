// Stand-in for Minecraft's StringSplitter (text widths and word wrapping), for Typing Animation's build and tests.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /** Width with § codes consumed. */
    public float stringWidth(String text) {
        return stringWidth(text, Style.EMPTY);
    }

    public float stringWidth(FormattedText text) {
        float[] width = {0};
        text.visit((style, part) -> {
            width[0] += stringWidth(part, style);
            return Optional.empty();
        }, Style.EMPTY);
        return width[0];
    }

    public float stringWidth(FormattedCharSequence text) {
        float[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += widthProvider.getWidth(codePoint, style);
            return true;
        });
        return width[0];
    }

    private float stringWidth(String part, Style style) {
        float[] width = {0};
        StringDecomposer.iterateFormatted(part, style, (index, charStyle, codePoint) -> {
            width[0] += widthProvider.getWidth(codePoint, charStyle);
            return true;
        });
        return width[0];
    }

    /** The longest start of the plain text (§ kept) no wider than maxWidth. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float width = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            width += widthProvider.getWidth(codePoint, style);
            if (width > maxWidth) break;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    /** Wraps plain text; the output gets UTF-16 ranges without the newline or wrapping space that ends them. */
    public void splitLines(String text, int maxWidth, Style style, LinePosConsumer output) {
        int[] codePoints = text.codePoints().toArray();
        int[] offsets = new int[codePoints.length + 1];
        for (int i = 0; i < codePoints.length; i++) offsets[i + 1] = offsets[i] + Character.charCount(codePoints[i]);
        wrap(codePoints, null, style, maxWidth, (start, end) -> output.accept(style, offsets[start], offsets[end]));
    }

    /** Wraps styled text (§ codes consumed) into drawable lines. */
    public List<FormattedCharSequence> splitLines(FormattedText text, int maxWidth, Style style) {
        // Each code point is collected with its resolved style before wrapping, and the lines come
        // back as drawable sequences. The game's splitter returns FormattedText lines here
        // instead, and its Font then turns them into visual-order sequences.
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((partStyle, part) -> {
            StringDecomposer.iterateFormatted(part, partStyle, (index, charStyle, codePoint) -> {
                codePoints.add(codePoint);
                styles.add(charStyle);
                return true;
            });
            return Optional.empty();
        }, style);
        int[] points = codePoints.stream().mapToInt(Integer::intValue).toArray();
        Style[] pointStyles = styles.toArray(new Style[0]);
        List<FormattedCharSequence> lines = new ArrayList<>();
        wrap(points, pointStyles, style, maxWidth, (start, end) -> lines.add(sink -> {
            for (int i = start; i < end; i++) {
                if (!sink.accept(i - start, pointStyles[i], points[i])) return false;
            }
            return true;
        }));
        return lines;
    }

    /**
     * Breaks at newlines, else after the last space that still fits (the space is dropped), else
     * before the code point that does not fit; a line always keeps at least one code point.
     */
    private void wrap(int[] codePoints, Style[] styles, Style style, int maxWidth, Range output) {
        int start = 0;
        int lastSpace = -1;
        float width = 0;
        for (int i = 0; i < codePoints.length; i++) {
            int codePoint = codePoints[i];
            if (codePoint == '\n') {
                output.accept(start, i);
                start = i + 1;
                lastSpace = -1;
                width = 0;
                continue;
            }
            float advance = widthProvider.getWidth(codePoint, styles == null ? style : styles[i]);
            if (width + advance > maxWidth && i > start) {
                if (codePoint == ' ') {
                    output.accept(start, i);
                    start = i + 1;
                } else if (lastSpace >= 0) {
                    output.accept(start, lastSpace);
                    start = lastSpace + 1;
                } else {
                    output.accept(start, i);
                    start = i;
                }
                lastSpace = -1;
                width = 0;
                // Measures the new line again from its start.
                i = start - 1;
                continue;
            }
            if (codePoint == ' ') lastSpace = i;
            width += advance;
        }
        output.accept(start, codePoints.length);
    }

    private interface Range {
        void accept(int start, int end);
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }

    @FunctionalInterface
    public interface LinePosConsumer {
        void accept(Style style, int start, int end);
    }
}
