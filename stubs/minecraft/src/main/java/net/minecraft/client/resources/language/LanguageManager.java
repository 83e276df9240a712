// Stand-in for Minecraft's LanguageManager (English only), for Typing Animation's build and tests.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Merges every namespace's lang/en_us.json (later packs override keys) and installs the table. */
public class LanguageManager implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ReloadableResourceManager manager) {
        Map<String, String> entries = new HashMap<>();
        manager.forEachJsonObject("lang/en_us.json", "[lang]", (namespace, json) -> {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        Language.inject(new Language(entries));
    }
}
