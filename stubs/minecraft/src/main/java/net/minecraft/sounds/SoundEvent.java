// Stand-in for Minecraft's SoundEvent, for Typing Animation's build and tests.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound event name; it needs no registry, so it may be made during static initialisation. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
