// Stand-in for Minecraft's SignBlockEntity (standing or hanging by its type; no world), for Typing Animation's build and tests.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity {
    private final boolean hanging;
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.hanging = type == BlockEntityType.HANGING_SIGN;
    }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        return true;
    }

    /** Hanging signs have shorter, narrower lines. */
    public int getTextLineHeight() { return hanging ? 9 : 10; }

    public int getMaxTextLineWidth() { return hanging ? 60 : 90; }
}
