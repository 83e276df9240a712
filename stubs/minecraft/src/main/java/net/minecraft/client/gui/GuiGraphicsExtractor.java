// Stand-in for Minecraft's GuiGraphicsExtractor (draws straight into the software framebuffer), for Typing Animation's build and tests.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Coordinates are GUI units: the pose maps them, the GUI scale turns them into pixels. Each quad
 * is rasterised by mapping pixel centres back through the pose, so every transform works and a
 * glyph drawn alone lands on the same pixels as inside a whole string.
 */
public class GuiGraphicsExtractor {
    /** All bits set: a quad sampled as solid. */
    private static final long SOLID = -1L;

    private final RenderTarget target;
    private final int scale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    /** Pixel rectangles {x0, y0, x1, y1}; the top one clips. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final Matrix3x2f inverse = new Matrix3x2f();
    private final Vector2f corner = new Vector2f();

    public GuiGraphicsExtractor(RenderTarget target, int guiScale) {
        this.target = target;
        this.scale = guiScale;
        scissors.push(new int[] {0, 0, target.width, target.height});
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        quad(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), argb, SOLID, false);
    }

    /** Marks selected text: the pixels become blue OR their inverse, so light text turns blue on white. */
    public void textHighlight(int x0, int y0, int x1, int y1) {
        quad(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), 0xFF0000FF, SOLID, true);
    }

    /** Clips to the pixel bounds of the rectangle under the current pose, inside any enclosing scissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] bounds = pixelBounds(x0, y0, x1, y1);
        int[] outer = scissors.peek();
        scissors.push(new int[] {
            Math.max(outer[0], (int) Math.floor(bounds[0])), Math.max(outer[1], (int) Math.floor(bounds[1])),
            Math.min(outer[2], (int) Math.ceil(bounds[2])), Math.min(outer[3], (int) Math.ceil(bounds[3]))
        });
    }

    public void disableScissor() {
        if (scissors.size() == 1) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        draw(font, sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        draw(font, text.getVisualOrderText(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        draw(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        draw(font, text, x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        draw(font, text.getVisualOrderText(), centerX - font.width(text) / 2, y, color, true);
    }

    /**
     * Glyph by glyph, shadow first (offset 1,1, colour a quarter as bright, same alpha). A style
     * colour replaces the caller's RGB but keeps its alpha; text with alpha 0 is not drawn.
     */
    private void draw(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) return;
        int[] pen = {x};
        text.accept((index, style, codePoint) -> {
            Integer rgb = style.getColor();
            int argb = rgb == null ? color : color & 0xFF000000 | rgb;
            long bitmap = font.bitmap(codePoint, style);
            int advance = font.advance(codePoint, style);
            if (shadow) glyph(bitmap, style, pen[0] + 1, y + 1, advance, argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2);
            glyph(bitmap, style, pen[0], y, advance, argb);
            pen[0] += advance;
            return true;
        });
    }

    /** Bold draws the glyph again one column right; underline sits below row 7, strikethrough on row 3. */
    private void glyph(long bitmap, Style style, int x, int y, int advance, int argb) {
        if (bitmap != 0) {
            quad(x, y, x + 5, y + 8, argb, bitmap, false);
            if (style.isBold()) quad(x + 1, y, x + 6, y + 8, argb, bitmap, false);
        }
        if (style.isUnderlined()) quad(x, y + 8, x + advance, y + 9, argb, SOLID, false);
        if (style.isStrikethrough()) quad(x, y + 3, x + advance, y + 4, argb, SOLID, false);
    }

    /**
     * Fills the pixels whose centres map inside the rectangle; a bitmap quad is 5x8 GUI units and
     * is sampled per unit cell.
     */
    private void quad(float x0, float y0, float x1, float y1, int argb, long bitmap, boolean highlight) {
        int alpha = argb >>> 24;
        if (alpha == 0 || x0 >= x1 || y0 >= y1) return;
        float[] bounds = pixelBounds(x0, y0, x1, y1);
        int[] clip = scissors.peek();
        int px0 = Math.max(clip[0], (int) Math.floor(bounds[0]));
        int py0 = Math.max(clip[1], (int) Math.floor(bounds[1]));
        int px1 = Math.min(clip[2], (int) Math.ceil(bounds[2]));
        int py1 = Math.min(clip[3], (int) Math.ceil(bounds[3]));
        if (px0 >= px1 || py0 >= py1) return;
        if (Math.abs(pose.determinant()) < 1e-12f) return;
        pose.invert(inverse);
        int[] pixels = target.pixels();
        for (int py = py0; py < py1; py++) {
            float gy = (py + 0.5f) / scale;
            for (int px = px0; px < px1; px++) {
                float gx = (px + 0.5f) / scale;
                float u = inverse.m00() * gx + inverse.m10() * gy + inverse.m20();
                float v = inverse.m01() * gx + inverse.m11() * gy + inverse.m21();
                if (u < x0 || u >= x1 || v < y0 || v >= y1) continue;
                if (bitmap != SOLID && (bitmap >>> ((int) (v - y0) * 5 + 4 - (int) (u - x0)) & 1) == 0) continue;
                int at = py * target.width + px;
                pixels[at] = highlight ? 0xFF000000 | argb | ~pixels[at] : blend(argb, alpha, pixels[at]);
            }
        }
    }

    /** Source-over onto the opaque framebuffer. */
    private static int blend(int argb, int alpha, int dst) {
        if (alpha == 255) return argb;
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = ((argb >>> shift & 255) * alpha + (dst >>> shift & 255) * (255 - alpha) + 127) / 255;
            result |= channel << shift;
        }
        return result;
    }

    /** {minX, minY, maxX, maxY} in pixels of the rectangle under the current pose. */
    private float[] pixelBounds(float x0, float y0, float x1, float y1) {
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 4; i++) {
            pose.transformPosition((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, corner);
            bounds[0] = Math.min(bounds[0], corner.x * scale);
            bounds[1] = Math.min(bounds[1], corner.y * scale);
            bounds[2] = Math.max(bounds[2], corner.x * scale);
            bounds[3] = Math.max(bounds[3], corner.y * scale);
        }
        return bounds;
    }
}
