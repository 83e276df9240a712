package dev.typinganimation.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;

/**
 * Every user setting. Fields are public and read live by the renderer and sounds; the JSON key of
 * each is its field name. The visual defaults equal {@link VisualPreset#DEFAULT}.
 */
public final class TypingConfig {
    /** Used when cursorHexColor is not a colour. */
    public static final String DEFAULT_HEX_COLOR = "#C4B5FD";

    public boolean enabled = true;
    public boolean animateChat = true;
    public boolean animateOtherFields = true;
    public boolean animateMultiline = true;
    public boolean animateSigns = true;
    public boolean onlyWhenFocused = false;
    public boolean optionsButton = true;
    public boolean pauseOptionsButton = true;
    public boolean advancedSettings = false;
    public boolean settingsModeChosen = false;

    public AppearStyle appearStyle = AppearStyle.SLIDE_UP;
    public RemoveStyle removeStyle = RemoveStyle.FADE;
    public Easing easing = Easing.AUTO;
    public int durationMs = 220;
    public int removeDurationMs = 160;
    public float intensity = 1.00f;
    public float removeIntensity = 1.00f;
    public int staggerMs = 14;
    public int maxStaggerMs = 350;
    public boolean smoothReflow = true;
    public int glideMs = 55;
    public boolean smoothCursor = true;
    public int cursorGlideMs = 55;
    public CursorStyle cursorStyle = CursorStyle.VANILLA;
    public CursorColor cursorColor = CursorColor.VANILLA;
    public int cursorWidth = 1;
    public boolean cursorCustomColor = false;
    public String cursorHexColor = DEFAULT_HEX_COLOR;
    public int cursorBlinkMs = 600;
    public boolean cursorSoftBlink = false;
    public boolean cursorKeepVisibleWhileTyping = false;

    public boolean typingSounds = true;
    public SoundPreset soundPreset = SoundPreset.TYPEWRITER;
    public float soundVolume = 0.5f;
    public float soundPitch = 1.0f;
    public boolean soundVariation = true;
    public boolean soundOnDelete = true;
    public boolean soundOnEnter = true;
    public boolean adaptiveTyping = true;
    /** Id of the selected custom sound pack; "" means the built-in sounds. */
    public String customSoundPack = "";

    /** The instance fields in declaration order, shared with ConfigManager's JSON mapping. */
    static final Field[] FIELDS = Arrays.stream(TypingConfig.class.getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers()))
            .toArray(Field[]::new);
    /** What clamp falls back to. */
    private static final TypingConfig DEFAULTS = new TypingConfig();

    public static TypingConfig defaults() {
        return new TypingConfig();
    }

    public TypingConfig copy() {
        TypingConfig copy = new TypingConfig();
        copy.copyFrom(this);
        return copy;
    }

    /** Copies every field in place, so holders of the live instance see the new values. */
    public void copyFrom(TypingConfig other) {
        try {
            for (Field field : FIELDS) {
                field.set(this, field.get(other));
            }
        } catch (IllegalAccessException e) {
            // The fields are public, so this cannot happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts every value into its usable range. The ranges cover every VisualPreset value, so a
     * preset survives unchanged; missing enums and strings go back to their defaults.
     */
    public void clamp() {
        TypingConfig d = DEFAULTS;
        if (appearStyle == null) appearStyle = d.appearStyle;
        if (removeStyle == null) removeStyle = d.removeStyle;
        if (easing == null) easing = d.easing;
        if (cursorStyle == null) cursorStyle = d.cursorStyle;
        if (cursorColor == null) cursorColor = d.cursorColor;
        if (soundPreset == null) soundPreset = d.soundPreset;
        if (customSoundPack == null) customSoundPack = d.customSoundPack;
        cursorHexColor = normalizeHexColor(cursorHexColor);
        durationMs = range(durationMs, 0, 2000);
        removeDurationMs = range(removeDurationMs, 0, 2000);
        staggerMs = range(staggerMs, 0, 200);
        maxStaggerMs = range(maxStaggerMs, 0, 2000);
        glideMs = range(glideMs, 0, 1000);
        cursorGlideMs = range(cursorGlideMs, 0, 1000);
        // The same limits CursorAppearance and CursorBlinkState apply when drawing.
        cursorWidth = range(cursorWidth, 1, 4);
        cursorBlinkMs = range(cursorBlinkMs, 200, 2000);
        intensity = range(intensity, 0F, 2F, d.intensity);
        removeIntensity = range(removeIntensity, 0F, 2F, d.removeIntensity);
        // The same limits TypingSounds applies when playing.
        soundVolume = range(soundVolume, 0F, 1F, d.soundVolume);
        soundPitch = range(soundPitch, 0.6F, 1.6F, d.soundPitch);
    }

    /**
     * Returns "#RRGGBB" in upper case for six hex digits with or without '#' (surrounding spaces
     * ignored), otherwise {@link #DEFAULT_HEX_COLOR}. Never throws, since it runs while drawing.
     */
    public static String normalizeHexColor(String value) {
        if (value == null) {
            return DEFAULT_HEX_COLOR;
        }
        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6) {
            return DEFAULT_HEX_COLOR;
        }
        for (int i = 0; i < 6; i++) {
            // Only ASCII digits, as Character.digit would also take other scripts' digits.
            if ("0123456789abcdefABCDEF".indexOf(hex.charAt(i)) < 0) {
                return DEFAULT_HEX_COLOR;
            }
        }
        return "#" + hex.toUpperCase(Locale.ROOT);
    }

    private static int range(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** NaN, which Math.min and Math.max would pass through, becomes the default. */
    private static float range(float value, float min, float max, float fallback) {
        return Float.isNaN(value) ? fallback : Math.max(min, Math.min(max, value));
    }
}
