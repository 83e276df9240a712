// Stand-in for Minecraft's Screenshot (copies the software framebuffer), for Typing Animation's build and tests.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public class Screenshot {
    private Screenshot() {
    }

    /** Copies the framebuffer as it is now (the last completed frame between frames); the callback owns the image. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height);
        int[] pixels = target.pixels();
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) image.setPixel(x, y, pixels[y * target.width + x]);
        }
        callback.accept(image);
    }
}
