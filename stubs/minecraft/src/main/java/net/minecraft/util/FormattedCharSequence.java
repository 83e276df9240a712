// Stand-in for Minecraft's FormattedCharSequence (styled code points, visited in order), for Typing Animation's build and tests.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Returns false when the sink stopped the visit. */
    boolean accept(FormattedCharSink sink);

    /** The text as it is, § included, in one style. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> StringDecomposer.iterate(text, style, sink);
    }
}
