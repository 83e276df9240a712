// Stand-in for Minecraft's SignEditScreen (standing sign), for Typing Animation's build and tests.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean isTextFilteringEnabled) {
        super(sign, isFrontText, isTextFilteringEnabled);
    }

    /** A plank board on a post. */
    @Override
    protected void extractSignBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(-4, 26, 4, 70, 0xFF5A3F22);
        graphics.fill(-50, -27, 50, 27, 0xFF5A3F22);
        graphics.fill(-48, -25, 48, 25, 0xFFB8945F);
    }
}
