/*
 * Works out the cursor colour and draws non-vanilla cursor shapes from TypingConfig. color picks
 * either the parsed custom hex colour or the preset's RGB and keeps the vanilla alpha. draw
 * returns false when the caller should draw the vanilla cursor, and true after filling its own
 * shape.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.CursorColor;
import dev.typinganimation.core.CursorStyle;
import dev.typinganimation.core.TypingConfig;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class CursorAppearance {
    /**
     * One-entry cache: the hex string is parsed again only when it differs from the last one seen.
     */
    private static String cachedHexColor;
    private static int cachedHexRgb = 0x00C4B5FD;

  private CursorAppearance() {}

  private static int customRgb(String value) {
    if (!Objects.equals(value, cachedHexColor)) {
      cachedHexColor = value;
      // Drops the first character of the normalized value and parses the rest as base-16 RGB.
      cachedHexRgb = Integer.parseInt(TypingConfig.normalizeHexColor(value).substring(1), 16);
    }
    return cachedHexRgb;
  }

  public static boolean custom(TypingConfig cfg) {
        return cfg.cursorStyle != CursorStyle.VANILLA
        || cfg.cursorColor != CursorColor.VANILLA
        || cfg.cursorWidth != 1 || cfg.cursorCustomColor
        || CursorBlinkState.customized(cfg);
  }

  public static int color(TypingConfig cfg, int vanillaColor) {
    int rgb = cfg.cursorCustomColor ? customRgb(cfg.cursorHexColor) : cfg.cursorColor.rgb();
    // A negative preset value means the vanilla colour is used unchanged.
    if (rgb < 0) return vanillaColor;
    int alpha = vanillaColor >>> 24;
    // A fully transparent vanilla colour becomes opaque: vanilla 0x00FFFFFF with rgb 0x123456
    // gives 0xFF123456.
    return ((alpha == 0 ? 0xFF : alpha) << 24) | rgb;
  }

    public static boolean draw(GuiGraphicsExtractor g, TypingConfig cfg,
            int x, int top, int height, int cellWidth, int vanillaColor, boolean insert) {
    CursorStyle style = cfg.cursorStyle;
    if (style == CursorStyle.VANILLA) {
      // Vanilla style is swapped for BAR only in insert mode, and only when width or soft blink
      // differ from vanilla; otherwise the vanilla cursor is drawn.
      if (!insert || (cfg.cursorWidth == 1 && !cfg.cursorSoftBlink)) return false;
      style = CursorStyle.BAR;
    }
    int h = Math.max(1, height);
    int w = Math.max(1, cellWidth);
    // Thickness is clamped to 1..4 pixels; height and cell width are kept at least 1, so each fill
    // covers at least one pixel.
    int thickness = Math.max(1, Math.min(4, cfg.cursorWidth));
    int argb = color(cfg, vanillaColor);
        if (argb >>> 24 == 0) argb |= 0xFF000000;
    switch (style) {
      case BAR -> g.fill(x, top, x + thickness, top + h, argb);
      // The underline fills the bottom rows of the cell, never taller than the cell itself.
      case UNDERLINE -> g.fill(x, top + h - Math.min(thickness, h), x + w, top + h, argb);
      case BLOCK -> {
                // Block cursors use two fifths of the alpha so the glyph beneath stays visible:
                // 255 becomes 102, never below 1.
                int alpha = Math.max(1, (argb >>> 24) * 2 / 5);
        g.fill(x, top, x + w, top + h, alpha << 24 | (argb & 0x00FFFFFF));
      }
      default -> { return false; }
    }
    return true;
  }
}
