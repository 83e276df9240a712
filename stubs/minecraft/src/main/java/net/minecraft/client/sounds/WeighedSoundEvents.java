// Stand-in for Minecraft's WeighedSoundEvents, for Typing Animation's build and tests.
package net.minecraft.client.sounds;

/** The sounds one event may play; nothing is audible here, so only their total weight is kept. */
public final class WeighedSoundEvents {
    private final int weight;

    public WeighedSoundEvents(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }
}
