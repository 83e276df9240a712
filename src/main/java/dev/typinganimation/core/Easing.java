package dev.typinganimation.core;

/**
 * Progress curves for appear, remove, reflow and caret movement. Each maps linear progress 0..1 to
 * eased progress, which starts at 0 and ends at 1 but may overshoot in between.
 */
public enum Easing {
    /** Each style's own curve (see AppearStyle and RemoveStyle); anything else uses CUBIC_OUT. */
    AUTO,
    /** Constant speed. */
    LINEAR,
    /** Fast start, gentle cubic stop. */
    CUBIC_OUT,
    /** Quarter sine: a softer stop than CUBIC_OUT. */
    SINE_OUT,
    /** Half cosine: slow start and slow stop. */
    SINE_IN_OUT,
    /** Exponential: almost all movement happens early, then a long settle. */
    EXPO_OUT,
    /** Overshoots and wobbles around the end like a spring. */
    ELASTIC_OUT;

    /** Progress outside 0..1 is clamped first. */
    public float apply(float t) {
        float p = Math.max(0F, Math.min(1F, t));
        return switch (this) {
            case LINEAR -> p;
            case SINE_OUT -> (float) Math.sin(p * Math.PI / 2);
            case SINE_IN_OUT -> (float) ((1 - Math.cos(Math.PI * p)) / 2);
            case EXPO_OUT -> p >= 1F ? 1F : (float) (1 - Math.pow(2, -10 * p));
            case ELASTIC_OUT -> p <= 0F || p >= 1F ? p
                    : (float) (Math.pow(2, -10 * p) * Math.sin((p * 10 - 0.75) * (2 * Math.PI / 3)) + 1);
            default -> 1F - (1F - p) * (1F - p) * (1F - p);
        };
    }

    /** Resolves AUTO (or null) to the style's own curve. */
    static Easing resolve(Easing configured, Easing natural) {
        return configured == null || configured == AUTO ? natural : configured;
    }
}
