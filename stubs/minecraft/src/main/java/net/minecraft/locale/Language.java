// Stand-in for Minecraft's Language (the loaded translation table), for Typing Animation's build and tests.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Installs the table the game loaded from the packs' lang files. */
    public static void inject(Language language) {
        instance = language;
    }

    /** The translation, or the key itself when the table has none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }
}
