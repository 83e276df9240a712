/*
 * Builds a fixed list of bundled sound resource paths and opens only those paths from the
 * classpath under /assets/typinganimation/. The list holds sounds.json plus, for every preset and
 * action, numbered .ogg variants: one for ENTER, two each for SPACE and BACKSPACE, and four for
 * KEY. That makes nine files per preset.
 */
package dev.typinganimation.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BundledSoundResources {

    public static final String NAMESPACE = "typinganimation";
    public static final List<String> PATHS = paths();

    private BundledSoundResources() {
    }

    private static List<String> paths() {
        var result = new ArrayList<String>();
        result.add("sounds.json");

        for (var preset : SoundPreset.values()) {
            var family = preset.name().toLowerCase(Locale.ROOT);
            for (var action : TypingSoundAction.values()) {
                var variants = switch (action) {
                    case ENTER -> 1;
                    case SPACE, BACKSPACE -> 2;
                    case KEY -> 4;
                };

                for (int variant = 1; variant <= variants; variant++) {
                    result.add("sounds/typing/" + family + "/" + action.name().toLowerCase(Locale.ROOT) + "_" + variant + ".ogg");
                }
            }
        }

        // Returns an unmodifiable copy, so PATHS cannot be changed after class initialisation.
        return List.copyOf(result);
    }

    public static InputStream open(String resourcePath) throws IOException {
        // Any name outside the list fails here, even if the classpath holds it.
        if (!PATHS.contains(resourcePath)) {
            throw new FileNotFoundException(resourcePath);
        }

        // The caller owns the returned stream and must close it.
        var input = BundledSoundResources.class.getResourceAsStream("/assets/" + NAMESPACE + "/" + resourcePath);
        if (input == null) {
            throw new FileNotFoundException("Bundled sound resource: " + resourcePath);
        }
        return input;
    }
}
