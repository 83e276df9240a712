/*
 * Lists the cursor shapes, each with a key built from its lowercased name, such as
 * typinganimation.cursor.style.block.
 */
package dev.typinganimation.core;

import java.util.Locale;

public enum CursorStyle {
    VANILLA,
    BAR,
    UNDERLINE,
    BLOCK;

    private final String translationKey = "typinganimation.cursor.style." + name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return translationKey;
    }
}
