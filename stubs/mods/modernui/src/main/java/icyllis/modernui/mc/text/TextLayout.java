// Stand-in for Modern UI's TextLayout (a laid-out run of text), for Typing Animation's build and tests.
package icyllis.modernui.mc.text;

public class TextLayout {
    private final float[] advances;
    private final float[] positions;
    private final int[] glyphs;
    private final float totalAdvance;

    TextLayout(float[] advances, float[] positions, int[] glyphs, float totalAdvance) {
        this.advances = advances;
        this.positions = positions;
        this.glyphs = glyphs;
        this.totalAdvance = totalAdvance;
    }

    /** Per UTF-16 char, or null when the lookup did not ask for them. */
    public float[] getAdvances() {
        return advances;
    }

    /** x, y of each glyph, relative to the run's origin on the baseline. */
    public float[] getPositions() {
        return positions;
    }

    public int[] getGlyphs() {
        return glyphs;
    }

    public float getTotalAdvance() {
        return totalAdvance;
    }

    /** The game's bitmap font has no colour emoji. */
    public boolean hasColorEmoji() {
        return false;
    }
}
