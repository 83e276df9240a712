// Stand-in for Minecraft's Util (the monotonic clock and code point stepping), for Typing Animation's build and tests.
package net.minecraft.util;

public class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The index count code points after index (before it when negative), stopping at the text's ends. */
    public static int offsetByCodepoints(String text, int index, int count) {
        for (int i = 0; i < Math.abs(count); i++) {
            if (count < 0 && index > 0) index = text.offsetByCodePoints(index, -1);
            else if (count > 0 && index < text.length()) index = text.offsetByCodePoints(index, 1);
        }
        return index;
    }
}
