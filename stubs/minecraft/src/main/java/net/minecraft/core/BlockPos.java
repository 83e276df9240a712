// Stand-in for Minecraft's BlockPos (only the origin is used), for Typing Animation's build and tests.
package net.minecraft.core;

public final class BlockPos {
    public static final BlockPos ZERO = new BlockPos();

    private BlockPos() {
    }
}
