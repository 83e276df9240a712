// Stand-in for Minecraft's NativeImage (ARGB pixels saved as PNG), for Typing Animation's build and tests.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Neither accessor checks bounds, so an x past the row end lands in the next row; Minecraft's
     * NativeImage throws instead.
     */
    public int getPixel(int x, int y) {
        return live()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        live()[y * width + x] = argb;
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, live(), 0, width);
        if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("No PNG writer for " + path);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }
}
