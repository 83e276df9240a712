package dev.typinganimation.core;

/**
 * How a deleted character leaves, drawn as a ghost where it last stood. Distances scale with
 * {@code removeIntensity}; every style ends fully transparent.
 */
public enum RemoveStyle {
    /** No ghost: the character vanishes at once. */
    NONE(Easing.LINEAR),
    /** Fades out. */
    FADE(Easing.LINEAR),
    /** Shrinks towards its centre while fading. */
    SHRINK(Easing.CUBIC_OUT),
    /** Flies off in a direction of its own, spinning, while fading. */
    SCATTER(Easing.CUBIC_OUT),
    /** Falls with gravity, tilting, while fading. */
    FALL(Easing.LINEAR),
    /** Slides out to the left while fading. */
    SLIDE_LEFT(Easing.CUBIC_OUT),
    /** Floats upwards while fading. */
    FLY_UP(Easing.CUBIC_OUT),
    /** Is squashed flat and wide while fading. */
    SQUASH(Easing.CUBIC_OUT),
    /** Spirals outwards, turning and shrinking, while fading. */
    SPIRAL(Easing.SINE_IN_OUT);

    /** The curve used while the config's easing is AUTO. */
    final Easing natural;

    RemoveStyle(Easing natural) {
        this.natural = natural;
    }
}
