// Stand-in for Minecraft's RenderTarget (here a software framebuffer of ARGB pixels), for Typing Animation's build and tests.
package com.mojang.blaze3d.pipeline;

import java.util.Arrays;

public class RenderTarget {
    public final int width;
    public final int height;
    /** Row-major, top-left origin; every pixel stays opaque. */
    private final int[] pixels;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        clear(0xFF000000);
    }

    public int[] pixels() {
        return pixels;
    }

    public void clear(int argb) {
        Arrays.fill(pixels, argb | 0xFF000000);
    }
}
