// Stand-in for Minecraft's Block, for Typing Animation's build and tests.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState();

    public BlockState defaultBlockState() { return defaultState; }
}
