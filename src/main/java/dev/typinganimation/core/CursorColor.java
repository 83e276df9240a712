/*
 * Lists the cursor colours as packed ints with translation keys. VANILLA carries a full alpha
 * byte, while the rest carry alpha 0, which CursorBlinkState.tint treats as opaque.
 */
package dev.typinganimation.core;

import java.util.Locale;

public enum CursorColor {
    VANILLA(0xFFFFFFFF),
    WHITE(0x00FFFFFF),
    LAVENDER(0x00BCA7FF),
    MINT(0x008FE3B0),
    GOLD(0x00FFD166),
    AQUA(0x0070D6FF),
    RED(0x00FF7A90);

    private final int rgb;
    private final String translationKey;

    CursorColor(int rgb) {
        this.rgb = rgb;
        this.translationKey = "typinganimation.cursor.color." + name().toLowerCase(Locale.ROOT);
    }

    public int rgb() {
        return rgb;
    }

    public String translationKey() {
        return translationKey;
    }
}
