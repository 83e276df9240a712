// Stand-in for Minecraft's SoundManager: no audio, each play is printed, for Typing Animation's build and tests.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Keeps the events of every namespace's sounds.json (a later pack's entry for an event replaces an
 * earlier one) and prints each sound it is asked to play instead of playing it.
 */
public class SoundManager implements ResourceManagerReloadListener {
    private Map<Identifier, WeighedSoundEvents> registry = Map.of();

    @Override
    public void onResourceManagerReload(ReloadableResourceManager manager) {
        Map<Identifier, WeighedSoundEvents> loaded = new HashMap<>();
        manager.forEachJsonObject("sounds.json", "[sound]", (namespace, json) -> {
            for (Map.Entry<String, JsonElement> event : json.entrySet()) {
                int weight = 0;
                for (JsonElement entry : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
                    weight += object != null && object.has("weight") ? object.get("weight").getAsInt() : 1;
                }
                loaded.put(Identifier.fromNamespaceAndPath(namespace, event.getKey()), new WeighedSoundEvents(weight));
            }
        });
        registry = loaded;
        System.out.println("[sound] loaded " + loaded.size() + " sound events");
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public void play(SoundInstance sound) {
        Identifier id = sound.getIdentifier();
        System.out.println(String.format(Locale.ROOT, "[sound] play %s volume=%.2f pitch=%.2f%s", id,
                sound.getVolume(), sound.getPitch(), registry.containsKey(id) ? "" : " (unregistered)"));
    }

    /** Nothing is audible, so a stopped sound leaves nothing behind. */
    public void stop(SoundInstance sound) {
    }
}
