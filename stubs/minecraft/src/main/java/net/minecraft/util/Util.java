// Stand-in for Minecraft's Util (only the monotonic clock), for Typing Animation's build and tests.
package net.minecraft.util;

public class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
