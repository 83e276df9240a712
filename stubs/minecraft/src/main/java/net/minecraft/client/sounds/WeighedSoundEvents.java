// Stand-in for Minecraft's WeighedSoundEvents, for Typing Animation's build and tests.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The sounds one event may play, each with its weight. */
public final class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) {
        this.sounds = List.copyOf(sounds);
    }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : sounds) weight += sound.weight();
        return weight;
    }

    public record Sound(Identifier file, int weight) {
    }
}
