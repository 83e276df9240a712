// Stand-in for Minecraft's Style (colour and formats of text), for Typing Animation's build and tests.
package net.minecraft.network.chat;

/**
 * Unlike Minecraft's Style, this stub has no italic flag, click or hover event, font or insertion,
 * and getColor gives an Integer instead of a TextColor.
 */
public record Style(Integer color, boolean bold, boolean underlined, boolean strikethrough, boolean obfuscated) {
    public static final Style EMPTY = new Style(null, false, false, false, false);

    /** The RGB colour, or null to keep the caller's. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, underlined, strikethrough, obfuscated);
    }

    public Style withBold(boolean value) {
        return new Style(color, value, underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, bold, value, strikethrough, obfuscated);
    }

    public Style withStrikethrough(boolean value) {
        return new Style(color, bold, underlined, value, obfuscated);
    }

    public Style withObfuscated(boolean value) {
        return new Style(color, bold, underlined, strikethrough, value);
    }
}
