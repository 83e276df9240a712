// Stand-in for Minecraft's GameRenderer (owner of the main framebuffer), for Typing Animation's build and tests.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Window window) {
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
