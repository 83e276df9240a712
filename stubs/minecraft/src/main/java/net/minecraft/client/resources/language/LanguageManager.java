// Stand-in for Minecraft's LanguageManager (English only), for Typing Animation's build and tests.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Merges every namespace's lang/en_us.json (later packs override keys) and installs the table. */
public class LanguageManager implements ResourceManagerReloadListener {
    @Override
    public void onResourceManagerReload(ReloadableResourceManager manager) {
        Map<String, String> entries = new HashMap<>();
        for (String namespace : manager.getNamespaces()) {
            for (Resource resource : manager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json"))) {
                try (Reader reader = resource.openAsReader()) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        entries.put(entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    System.out.println("[lang] skipped " + namespace + ":lang/en_us.json from "
                            + resource.source().location().id() + ": " + e);
                }
            }
        }
        Language.inject(new Language(entries));
    }
}
