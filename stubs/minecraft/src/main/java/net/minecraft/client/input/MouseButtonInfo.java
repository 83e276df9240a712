// Stand-in for Minecraft's MouseButtonInfo (SDL numbering: 1 is the primary button), for Typing Animation's build and tests.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
