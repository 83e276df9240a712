// Stand-in for Minecraft's Gui (here: which screen is open), for Typing Animation's build and tests.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /**
     * The old screen is told it was removed, then the new one is built at once at the GUI size;
     * showing the same screen again rebuilds its widgets and keeps its own state. Null means no
     * screen (in game), which also stops text input.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen == null) {
            minecraft.textInputManager().stopTextInput();
            return;
        }
        minecraft.textInputManager().startTextInput();
        Window window = minecraft.getWindow();
        screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
