/*
 * Lists built-in sound presets; each builds its translation key from its lowercased name, such as
 * typinganimation.sound.soft.
 */
package dev.typinganimation.core;

import java.util.Locale;

public enum SoundPreset {
    TYPEWRITER,
    MECHANICAL,
    SOFT,
    LAPTOP;

    private final String translationKey = "typinganimation.sound." + name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return translationKey;
    }
}
