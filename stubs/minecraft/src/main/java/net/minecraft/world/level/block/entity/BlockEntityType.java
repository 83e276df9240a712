// Stand-in for Minecraft's BlockEntityType, for Typing Animation's build and tests.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T> {
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>();
    public static final BlockEntityType<SignBlockEntity> HANGING_SIGN = new BlockEntityType<>();

    private BlockEntityType() {
    }
}
