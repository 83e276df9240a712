// Stand-in for Minecraft's CharacterEvent (one typed code point), for Typing Animation's build and tests.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
    /** Printable and not the § formatting mark. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != '\u00a7';
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
