package dev.typinganimation.mc;

/** The one millisecond clock of the animations, so effects, glides and blinks share a time base. */
public final class AnimationClock {
    private AnimationClock() {
    }

    /** Monotonic, so a wall-clock step cannot rewind or jump an effect. */
    public static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }
}
