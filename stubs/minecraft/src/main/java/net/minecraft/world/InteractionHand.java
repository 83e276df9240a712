// Stand-in for Minecraft's InteractionHand, for Typing Animation's build and tests.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
