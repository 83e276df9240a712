/*
 * Checks that a custom text cursor is drawn in an edit box by capturing the main render target and
 * measuring the colored pixels near the box's left edge. Callers call poll repeatedly; each call
 * starts at most one asynchronous screenshot, whose callback runs inspect and updates passed and
 * error. poll returns true once a capture has matched, and throws after 40 captures without a
 * match.
 */
package dev.typinganimation.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.typinganimation.core.CursorStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;

final class CursorPixelProbe {
    private final Minecraft mc;
    private final EditBox box;
    private final CursorStyle style;
    private final int thickness;
    /**
     * The screenshot callback writes these and poll reads them, hence volatile; pending blocks a
     * second capture while one is still outstanding.
     */
    private volatile boolean pending;
    private volatile boolean passed;
    private volatile String error = "no visible cursor captured";
    private int attempts;

    CursorPixelProbe(Minecraft mc, EditBox box, CursorStyle style, int thickness) {
        this.mc = mc;
        this.box = box;
        this.style = style;
        this.thickness = thickness;
    }

    boolean poll() {
        if (passed) return true;
        if (pending) return false;
        // The 41st call without a pass throws, quoting the message left by the last inspection.
        if (++attempts > 40) throw new AssertionError("Custom cursor " + style + ": " + error);
        pending = true;
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // Closing the image here frees it even when inspect throws; any failure becomes the
            // error message.
            try (image) {
                inspect(image);
            } catch (Throwable t) {
                error = t.toString();
            } finally {
                pending = false;
            }
        });
        return passed;
    }

    private void inspect(NativeImage image) {
        int scale = mc.getWindow().getGuiScale();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        int count = 0;
        // Scans rows inside the box's one-unit border and columns over its first 15 GUI units,
        // converted to screen pixels by the GUI scale.
        for (int y = (box.getY() + 1) * scale; y < (box.getY() + box.getHeight() - 1) * scale; y++) {
            for (int x = (box.getX() + 1) * scale; x < (box.getX() + 16) * scale; x++) {
                int pixel = image.getPixel(x, y);
                int r = pixel >>> 16 & 0xFF;
                int g = pixel >>> 8 & 0xFF;
                int b = pixel & 0xFF;
                // Block cursors are matched by tint, the others by their exact color.
                boolean match = style == CursorStyle.BLOCK
                    ? r > 60 && r > g * 1.5 && b > g && b < r
                    : r >= 254 && Math.abs(g - 0x7A) <= 1 && Math.abs(b - 0x90) <= 1;
                if (match) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    count++;
                }
            }
        }
        // Bars are thickness wide, blocks and underlines one "_" wide; heights are 11 GUI units
        // except underlines. At scale 2 with thickness 3 a bar must cover 6x22 pixels.
        int expectedWidth = (style == CursorStyle.BAR ? thickness : mc.font.width("_")) * scale;
        int expectedHeight = (style == CursorStyle.UNDERLINE ? thickness : 11) * scale;
        int width = count == 0 ? 0 : maxX - minX + 1;
        int height = count == 0 ? 0 : maxY - minY + 1;
        // Requiring count to equal the area means the matches must fill their bounding box with no
        // gaps or stray pixels.
        passed = width == expectedWidth && height == expectedHeight && count == expectedWidth * expectedHeight;
        error = "expected colored rectangle " + expectedWidth + "x" + expectedHeight
            + ", found " + width + "x" + height + " (" + count + " pixels)";
    }
}
