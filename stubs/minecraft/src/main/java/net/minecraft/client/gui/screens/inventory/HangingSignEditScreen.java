// Stand-in for Minecraft's HangingSignEditScreen, for Typing Animation's build and tests.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public class HangingSignEditScreen extends AbstractSignEditScreen {
    public HangingSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean isTextFilteringEnabled) {
        super(sign, isFrontText, isTextFilteringEnabled);
    }

    /** A narrower board on two chains. */
    @Override
    protected void extractSignBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(-26, -44, -23, -22, 0xFF3A3A40);
        graphics.fill(23, -44, 26, -22, 0xFF3A3A40);
        graphics.fill(-36, -23, 36, 23, 0xFF5A3F22);
        graphics.fill(-34, -21, 34, 21, 0xFFB8945F);
    }
}
