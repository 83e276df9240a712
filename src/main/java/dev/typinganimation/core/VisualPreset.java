/*
 * Defines fixed appearance recipes, each built once during class initialization into a private
 * TypingConfig by the enum constructors. applyTo copies 21 visual fields from that snapshot into a
 * caller's config, and match runs the reverse test, returning the first recipe in declaration
 * order whose same 21 fields equal the config's. Any other TypingConfig field is neither copied
 * nor compared, so matching a config after applyTo finds that recipe, or an earlier one with
 * identical values.
 */
package dev.typinganimation.core;

import java.util.Locale;
import java.util.Objects;

/** Built-in visual recipes that can be applied to a {@link TypingConfig}. */
public enum VisualPreset {
    /**
     * Constants using the 16-argument constructor get a cursor blink of 600 ms, soft blink off and
     * keep-visible-while-typing off; DEFAULT, for example, has a stagger of 14 ms capped at a
     * maximum stagger of 350 ms.
     */
    DEFAULT(AppearStyle.SLIDE_UP, RemoveStyle.FADE, Easing.AUTO, 220, 160, 1.00f, 1.00f,
            14, 350, true, 55, true, 55, CursorStyle.VANILLA, CursorColor.VANILLA, 1),
    MINIMAL(AppearStyle.FADE, RemoveStyle.FADE, Easing.CUBIC_OUT, 100, 90, 0.35f, 0.35f,
            0, 0, true, 30, true, 35, CursorStyle.VANILLA, CursorColor.VANILLA, 1),
    SOFT(AppearStyle.SLIDE_UP, RemoveStyle.FADE, Easing.SINE_OUT, 260, 180, 0.45f, 0.45f,
            10, 280, true, 90, true, 100, CursorStyle.BAR, CursorColor.LAVENDER, 1),
    BOUNCY(AppearStyle.POP, RemoveStyle.SHRINK, Easing.AUTO, 300, 190, 1.20f, 1.00f,
            18, 420, true, 65, true, 70, CursorStyle.BAR, CursorColor.GOLD, 2),
    WAVE(AppearStyle.WAVE, RemoveStyle.FADE, Easing.AUTO, 360, 200, 1.10f, 0.80f,
            28, 560, true, 75, true, 80, CursorStyle.UNDERLINE, CursorColor.AQUA, 1),
    GLITCH(AppearStyle.SCRAMBLE, RemoveStyle.SCATTER, Easing.LINEAR, 200, 140, 1.00f, 1.20f,
            8, 180, false, 0, false, 0, CursorStyle.BLOCK, CursorColor.MINT, 1),
    /**
     * This and the later constants use the 19-argument form; here the cursor blinks every 900 ms
     * with soft blink off and stays visible while typing.
     */
    TERMINAL(AppearStyle.NONE, RemoveStyle.NONE, Easing.LINEAR, 40, 40, 0.25f, 0.25f,
            0, 0, false, 0, false, 0, CursorStyle.BLOCK, CursorColor.MINT, 1,
            900, false, true),
    TYPEWRITER(AppearStyle.SLIDE_DOWN, RemoveStyle.FALL, Easing.EXPO_OUT, 100, 100, 0.30f, 0.35f,
            16, 300, false, 0, false, 0, CursorStyle.BAR, CursorColor.GOLD, 1,
            700, false, true),
    SNAPPY(AppearStyle.SLIDE_RIGHT, RemoveStyle.SLIDE_LEFT, Easing.EXPO_OUT, 120, 100,
            0.50f, 0.55f, 3, 120, true, 25, true, 25, CursorStyle.BAR, CursorColor.WHITE, 1,
            450, false, true),
    FLOATING(AppearStyle.SLIDE_UP, RemoveStyle.FLY_UP, Easing.SINE_IN_OUT, 420, 300,
            0.65f, 0.65f, 24, 600, true, 120, true, 140, CursorStyle.UNDERLINE, CursorColor.AQUA, 1,
            1000, true, true),
    ELASTIC(AppearStyle.GROW, RemoveStyle.SQUASH, Easing.ELASTIC_OUT, 420, 240,
            1.10f, 0.85f, 20, 500, true, 80, true, 90, CursorStyle.BAR, CursorColor.LAVENDER, 2,
            650, true, true),
    RETRO(AppearStyle.FLIP, RemoveStyle.SHRINK, Easing.CUBIC_OUT, 220, 140,
            0.85f, 0.75f, 12, 300, true, 35, false, 0, CursorStyle.BLOCK, CursorColor.GOLD, 1,
            700, false, true),
    SWING(AppearStyle.SWING, RemoveStyle.FLY_UP, Easing.SINE_IN_OUT, 460, 280,
            0.80f, 0.60f, 22, 520, true, 95, true, 110, CursorStyle.BAR, CursorColor.RED, 1,
            900, true, true),
    ORBIT(AppearStyle.SPIRAL, RemoveStyle.SPIRAL, Easing.CUBIC_OUT, 380, 260,
            0.65f, 0.70f, 20, 480, true, 70, true, 85, CursorStyle.UNDERLINE, CursorColor.LAVENDER, 1,
            850, true, true),
    PAPER(AppearStyle.DROP, RemoveStyle.FALL, Easing.AUTO, 340, 280,
            0.65f, 0.80f, 26, 550, true, 80, true, 80, CursorStyle.BAR, CursorColor.WHITE, 1,
            800, true, true),
    CINEMATIC(AppearStyle.ZOOM_OUT, RemoveStyle.FADE, Easing.SINE_OUT, 480, 320,
            0.50f, 0.50f, 32, 750, true, 150, true, 170, CursorStyle.UNDERLINE, CursorColor.GOLD, 1,
            1200, true, true);

    /**
     * Private snapshot built in the constructor; applyTo copies from it, so callers get field
     * values and never this object.
     */
    private final TypingConfig settings = new TypingConfig();
    /**
     * Derived from the constant name, e.g. SOFT gives typinganimation.preset.soft; Locale.ROOT
     * keeps the key the same in every locale.
     */
    private final String translationKey = "typinganimation.preset." + name().toLowerCase(Locale.ROOT);

    VisualPreset(AppearStyle appear, RemoveStyle remove, Easing easing, int duration, int removeDuration,
                 float intensity, float removeIntensity, int stagger, int maxStagger, boolean reflow,
                 int glide, boolean cursorSlide, int cursorGlide, CursorStyle cursorStyle,
                 CursorColor cursorColor, int cursorWidth) {
        // Delegates with cursorBlink 600, softBlink false and visibleWhileTyping false, so every
        // constant fills the same set of fields.
        this(appear, remove, easing, duration, removeDuration, intensity, removeIntensity,
                stagger, maxStagger, reflow, glide, cursorSlide, cursorGlide, cursorStyle,
                cursorColor, cursorWidth, 600, false, false);
    }

    /**
     * Sets 19 fields; cursorCustomColor and cursorHexColor are never assigned, so they keep
     * whatever new TypingConfig() gave them, and applyTo and match still use them.
     */
    VisualPreset(AppearStyle appear, RemoveStyle remove, Easing easing, int duration, int removeDuration,
                 float intensity, float removeIntensity, int stagger, int maxStagger, boolean reflow,
                 int glide, boolean cursorSlide, int cursorGlide, CursorStyle cursorStyle,
                 CursorColor cursorColor, int cursorWidth, int cursorBlink, boolean softBlink,
                 boolean visibleWhileTyping) {
        settings.appearStyle = appear;
        settings.removeStyle = remove;
        settings.easing = easing;
        settings.durationMs = duration;
        settings.removeDurationMs = removeDuration;
        settings.intensity = intensity;
        settings.removeIntensity = removeIntensity;
        settings.staggerMs = stagger;
        settings.maxStaggerMs = maxStagger;
        settings.smoothReflow = reflow;
        settings.glideMs = glide;
        settings.smoothCursor = cursorSlide;
        settings.cursorGlideMs = cursorGlide;
        settings.cursorStyle = cursorStyle;
        settings.cursorColor = cursorColor;
        settings.cursorWidth = cursorWidth;
        settings.cursorBlinkMs = cursorBlink;
        settings.cursorSoftBlink = softBlink;
        settings.cursorKeepVisibleWhileTyping = visibleWhileTyping;
    }

    public String translationKey() {
        return translationKey;
    }

    /** Replaces only the visual style fields represented by this preset. */
    public void applyTo(TypingConfig config) {
        // Fails fast on null before any field is written, so the config is never left half-updated
        // by a null argument.
        Objects.requireNonNull(config, "config");
        config.appearStyle = settings.appearStyle;
        config.removeStyle = settings.removeStyle;
        config.easing = settings.easing;
        config.durationMs = settings.durationMs;
        config.removeDurationMs = settings.removeDurationMs;
        config.intensity = settings.intensity;
        config.removeIntensity = settings.removeIntensity;
        config.staggerMs = settings.staggerMs;
        config.maxStaggerMs = settings.maxStaggerMs;
        config.smoothReflow = settings.smoothReflow;
        config.glideMs = settings.glideMs;
        config.smoothCursor = settings.smoothCursor;
        config.cursorGlideMs = settings.cursorGlideMs;
        config.cursorStyle = settings.cursorStyle;
        config.cursorColor = settings.cursorColor;
        config.cursorWidth = settings.cursorWidth;
        // The custom-color fields come from the constructor's untouched defaults, which overwrites
        // any custom cursor color previously set on config.
        config.cursorCustomColor = settings.cursorCustomColor;
        config.cursorHexColor = settings.cursorHexColor;
        config.cursorBlinkMs = settings.cursorBlinkMs;
        config.cursorSoftBlink = settings.cursorSoftBlink;
        config.cursorKeepVisibleWhileTyping = settings.cursorKeepVisibleWhileTyping;
    }

    /** Returns the first preset whose visual fields all equal those of {@code config}, or null. */
    public static VisualPreset match(TypingConfig config) {
        if (config == null) {
            return null;
        }
        // Declaration order decides ties: if two constants held identical values, the earlier one
        // would always be returned.
        for (VisualPreset preset : ALL) {
            TypingConfig s = preset.settings;
            if (config.appearStyle == s.appearStyle
                    && config.removeStyle == s.removeStyle
                    && config.easing == s.easing
                    && config.durationMs == s.durationMs
                    && config.removeDurationMs == s.removeDurationMs
                    && Float.compare(config.intensity, s.intensity) == 0
                    && Float.compare(config.removeIntensity, s.removeIntensity) == 0
                    && config.staggerMs == s.staggerMs
                    && config.maxStaggerMs == s.maxStaggerMs
                    && config.smoothReflow == s.smoothReflow
                    && config.glideMs == s.glideMs
                    && config.smoothCursor == s.smoothCursor
                    && config.cursorGlideMs == s.cursorGlideMs
                    && config.cursorStyle == s.cursorStyle
                    && config.cursorColor == s.cursorColor
                    && config.cursorWidth == s.cursorWidth
                    && config.cursorCustomColor == s.cursorCustomColor
                    && Objects.equals(config.cursorHexColor, s.cursorHexColor)
                    && config.cursorBlinkMs == s.cursorBlinkMs
                    && config.cursorSoftBlink == s.cursorSoftBlink
                    && config.cursorKeepVisibleWhileTyping == s.cursorKeepVisibleWhileTyping) {
                return preset;
            }
        }
        // Null means the config has drifted from every built-in recipe in at least one compared
        // field.
        return null;
    }

    /**
     * Declared after the constants, so it is initialized once they exist; caching values() avoids
     * copying the array on each match call.
     */
    private static final VisualPreset[] ALL = values();
}
