// Stand-in for Minecraft's Blocks (the two sign blocks), for Typing Animation's build and tests.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block OAK_SIGN = new Block();
    public static final Block OAK_HANGING_SIGN = new Block();

    private Blocks() {
    }
}
