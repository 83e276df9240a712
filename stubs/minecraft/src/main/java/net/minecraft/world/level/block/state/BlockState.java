// Stand-in for Minecraft's BlockState, for Typing Animation's build and tests.
package net.minecraft.world.level.block.state;

public final class BlockState {
}
