package dev.typinganimation.core;

/**
 * What an animation does to one glyph this frame. Scale and rotation pivot on the glyph's centre
 * (half its advance, half the line height); the offset moves it afterwards.
 */
public final class CharTransform {
    /** Offset in GUI units. */
    public float dx;
    public float dy;
    public float scaleX = 1F;
    public float scaleY = 1F;
    /** Clockwise, in radians. */
    public float rotation;
    /** Multiplies the glyph colour's alpha, 0..1. */
    public float alpha = 1F;
    /** A glyph drawn instead of the real one, or -1 for none. */
    public int codePoint = -1;

    public void reset() {
        dx = 0F;
        dy = 0F;
        scaleX = 1F;
        scaleY = 1F;
        rotation = 0F;
        alpha = 1F;
        codePoint = -1;
    }

    /** True when drawing with this transform looks exactly like drawing without it. */
    public boolean isIdentity() {
        return dx == 0F && dy == 0F && scaleX == 1F && scaleY == 1F && rotation == 0F
                && alpha >= 1F && codePoint < 0;
    }
}
