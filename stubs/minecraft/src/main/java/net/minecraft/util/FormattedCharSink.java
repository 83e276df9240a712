// Stand-in for Minecraft's FormattedCharSink, for Typing Animation's build and tests.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop the visit. */
    boolean accept(int index, Style style, int codePoint);
}
