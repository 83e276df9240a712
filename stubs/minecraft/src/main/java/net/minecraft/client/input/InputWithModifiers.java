// Stand-in for Minecraft's InputWithModifiers (a key or mouse button plus modifier bits), for Typing Animation's build and tests.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** Bit 1 shift, bit 2 control. */
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }
}
