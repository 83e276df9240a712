// Stand-in for Minecraft's DyeColor (the colours signs use here), for Typing Animation's build and tests.
package net.minecraft.world.item;

public enum DyeColor {
    BLACK(0x000000),
    CYAN(0x00FFFF);

    private final int textColor;

    DyeColor(int textColor) { this.textColor = textColor; }

    /** RGB without alpha. */
    public int getTextColor() { return textColor; }
}
