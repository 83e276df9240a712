/*
 * Wraps a text layout engine loaded by reflection through the class loader of a given sequence
 * type. It copies a shaped layout's per-char advances, glyph positions, glyph count, total advance
 * and color-emoji flag into a plain Layout record. Every Method handle is resolved once in the
 * constructor, so a changed API fails in open() rather than during layout(). Layout.separable then
 * decides whether a run can be treated as independent per-char cells.
 */
package dev.typinganimation.core.compat;

import java.lang.reflect.Method;

/** Narrow reflection boundary for MUI's shaped-layout API. */
public final class ModernUiTextLayoutAccess {
    private static final String ENGINE = "icyllis.modernui.mc.text.TextLayoutEngine";
    /**
     * Largest gap, in layout units, at which a glyph still counts as sitting at a char's own pen
     * position.
     */
    private static final float POSITION_TOLERANCE = 0.125f;

    private final Object engine;
    private final int advancesFlag;
    private final Method lookup;
    private final Method advances;
    private final Method positions;
    private final Method glyphs;
    private final Method totalAdvance;
    private final Method colorEmoji;

    private ModernUiTextLayoutAccess(Class<?> sequenceType) throws ReflectiveOperationException {
        // Loaded without initialization through the sequence type's loader, so the engine class
        // resolves from the same loader as that type.
        Class<?> engineType = Class.forName(ENGINE, false, sequenceType.getClassLoader());
        engine = engineType.getMethod("getInstance").invoke(null);
        // Read once and passed on every lookup so that returned layouts carry per-char advances.
        advancesFlag = engineType.getField("COMPUTE_ADVANCES").getInt(null);
        lookup = engineType.getMethod("lookupFormattedLayout", sequenceType, int.class);

        // Getters are bound to the type that lookup declares it returns, not to a fixed class
        // name.
        Class<?> layoutType = lookup.getReturnType();
        advances = layoutType.getMethod("getAdvances");
        positions = layoutType.getMethod("getPositions");
        glyphs = layoutType.getMethod("getGlyphs");
        totalAdvance = layoutType.getMethod("getTotalAdvance");
        colorEmoji = layoutType.getMethod("hasColorEmoji");
    }

    public static ModernUiTextLayoutAccess open(Class<?> sequenceType)
            throws ReflectiveOperationException {
        return new ModernUiTextLayoutAccess(sequenceType);
    }

    public Layout layout(Object sequence) throws ReflectiveOperationException {
        Object layout = lookup.invoke(engine, sequence, advancesFlag);
        return new Layout(
                (float[]) advances.invoke(layout),
                (float[]) positions.invoke(layout),
                ((int[]) glyphs.invoke(layout)).length,
                (Float) totalAdvance.invoke(layout),
                (Boolean) colorEmoji.invoke(layout));
    }

    public record Layout(
            float[] advances,
            float[] positions,
            int glyphCount,
            float totalAdvance,
            boolean colorEmoji) {
        public boolean separable(String value, int start, int charCount) {
            // Rejects color emoji, missing arrays, more glyphs than chars, an advance count other
            // than one per char, positions that are not one x,y pair per glyph, and a non-finite
            // total.
            if (colorEmoji || advances == null || positions == null
                    || glyphCount > charCount
                    || advances.length != charCount || positions.length != 2 * glyphCount
                    || !Float.isFinite(totalAdvance)) {
                return false;
            }

            float x = 0f;
            int glyph = 0;
            for (int i = 0; i < charCount; i++) {
                float advance = advances[i];
                if (!Float.isFinite(advance) || advance <= 0f) {
                    return false;
                }

                // Glyphs are consumed in order; a glyph matches char i when its x is within
                // tolerance of the pen and its y is near zero. E.g. "a b" with advances {6, 4, 6}
                // and glyphs at x 0 and 10: 'a' matches at 0, the space at 6 has none, 'b' matches
                // at 10, and x ends at 16.
                boolean positioned = glyph < glyphCount
                        && Math.abs(positions[2 * glyph] - x) <= POSITION_TOLERANCE
                        && Math.abs(positions[2 * glyph + 1]) <= POSITION_TOLERANCE;
                if (positioned) {
                    glyph++;
                } else if (value.charAt(start + i) != ' ') {
                    // Only spaces may lack a glyph at their own position.
                    return false;
                }
                x += advance;
            }

            // All glyphs must be consumed and the summed advances must equal the total within
            // tolerance, or part of the layout does not map to chars.
            return glyph == glyphCount
                    && Math.abs(totalAdvance - x) <= POSITION_TOLERANCE;
        }
    }

    /** True when every char is printable ASCII or basic Cyrillic. */
    public static boolean simpleText(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 0x20 || c > 0x7e)
                    && (c < 0x0410 || c > 0x044f)
                    && c != 0x0401 && c != 0x0451) {
                return false;
            }
        }
        return true;
    }
}
