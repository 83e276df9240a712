// Stand-in for Minecraft's GameRenderer (owner of the main framebuffer), for Typing Animation's build and tests.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public class GameRenderer {
    private final Window window;
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Window window) {
        this.window = window;
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    /** One frame: a plain sky stands in for the world; the screen draws over it. */
    public void render(Screen screen, int mouseX, int mouseY, float partialTick) {
        mainRenderTarget.clear(0xFF5B7BA8);
        if (screen != null) {
            screen.extractRenderState(new GuiGraphicsExtractor(mainRenderTarget, window.getGuiScale()), mouseX, mouseY,
                    partialTick);
        }
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
