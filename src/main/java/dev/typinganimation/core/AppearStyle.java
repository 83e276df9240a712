package dev.typinganimation.core;

/**
 * How a typed character enters. Distances scale with {@code intensity}; every style ends at the
 * character's resting place, fully opaque and unscaled.
 */
public enum AppearStyle {
    /** No effect: the character is simply there. */
    NONE(Easing.LINEAR),
    /** Fades in. */
    FADE(Easing.SINE_OUT),
    /** Rises into place from below while fading in. */
    SLIDE_UP(Easing.CUBIC_OUT),
    /** Sinks into place from above while fading in. */
    SLIDE_DOWN(Easing.CUBIC_OUT),
    /** Slides in from the left while fading in. */
    SLIDE_RIGHT(Easing.CUBIC_OUT),
    /** Springs out of a small size, overshooting before it settles. */
    POP(Easing.ELASTIC_OUT),
    /** Bobs up and down with a fading swing; staggered runs read as a wave. */
    WAVE(Easing.SINE_IN_OUT),
    /** Shows changing random glyphs before settling on the real one. */
    SCRAMBLE(Easing.LINEAR),
    /** Grows from a small size while fading in. */
    GROW(Easing.CUBIC_OUT),
    /** Turns in about its horizontal axis, like a flipped card. */
    FLIP(Easing.CUBIC_OUT),
    /** Swings in like a pendulum, rotating about its centre. */
    SWING(Easing.SINE_OUT),
    /** Spirals in from a turning orbit while growing. */
    SPIRAL(Easing.CUBIC_OUT),
    /** Drops in from above. */
    DROP(Easing.EXPO_OUT),
    /** Shrinks into place from a larger size while fading in. */
    ZOOM_OUT(Easing.CUBIC_OUT);

    /** The curve used while the config's easing is AUTO. */
    final Easing natural;

    AppearStyle(Easing natural) {
        this.natural = natural;
    }
}
