/*
 * Exercises UserPresetLibrary on a fresh temporary preset folder for each test. It checks which
 * names save accepts and how they collide, and how importFile grades a preset JSON file by
 * version, name, settings and size. It also checks what apply copies onto another TypingConfig.
 * Imports go through importJson, which writes each case to its own temporary file and returns only
 * the status.
 */
package dev.typinganimation.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.core.UserPresetLibrary.Status;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserPresetLibraryTest {
    @TempDir
    Path dir;

    @Test
    void namesAreCheckedAndCompareWithoutCase() {
        UserPresetLibrary library = new UserPresetLibrary(dir.resolve("presets"));
        TypingConfig cfg = TypingConfig.defaults();
        // Each input is rejected: blank once trimmed, a slash, "..", 41 characters (one past the
        // 40 the import test accepts), a tab, or the escaped character pair. The name is also the
        // assertion message, so a failure shows which one.
        for (String bad : List.of(" ", "a/b", "..", "x".repeat(41), "tab\there", "\uD83D\uDE00")) {
            assertEquals(Status.INVALID_NAME, library.save(bad, cfg).status(), bad);
        }
        // The stored name is trimmed: the listing below shows "Neon" without the spaces.
        assertTrue(library.save("  Neon ", cfg).ok());
        // Collision ignores case, so "NEON" clashes with "Neon".
        assertEquals(Status.ALREADY_EXISTS, library.save("NEON", cfg).status());
        // A rename that only changes case keeps the stored spelling.
        assertTrue(library.rename("neon", "NEON").ok());
        assertEquals(List.of("Neon"), library.list());
    }

    @Test
    void importChecksFormatVersionSizeAndPicksAFreeName() throws IOException {
        UserPresetLibrary library = new UserPresetLibrary(dir.resolve("presets"));
        String settings = "{\"appearStyle\":\"POP\"}";
        assertEquals(Status.UNSUPPORTED_VERSION, importJson(library, "2", "\"A\"", settings));
        // 1.0 is a number but not the integer 1, so it is an unsupported version, while the quoted
        // "1" below is a broken file.
        assertEquals(Status.UNSUPPORTED_VERSION, importJson(library, "1.0", "\"A\"", settings));
        assertEquals(Status.INVALID_FILE, importJson(library, "\"1\"", "\"A\"", settings));
        assertEquals(Status.INVALID_NAME, importJson(library, "1", "\"a:b\"", settings));
        assertEquals(Status.INVALID_FILE, importJson(library, "1", "\"A\"", "{\"enabled\":false}"));
        // The padding alone is MAX_BYTES ASCII characters, so the file is over MAX_BYTES bytes.
        assertEquals(Status.TOO_LARGE, importJson(library, "1", "\"A\"",
                "{\"customSoundPack\":\"" + "x".repeat(UserPresetLibrary.MAX_BYTES) + "\"}"));
        String long40 = "y".repeat(40);
        assertEquals(Status.OK, importJson(library, "1", "\"" + long40 + "\"", settings));
        // The same 40-character name is now taken; the free name cuts it to 36 characters so that
        // " (2)" brings it back to 40.
        assertEquals(Status.OK, importJson(library, "1", "\"" + long40 + "\"", settings));
        assertEquals(List.of("y".repeat(36) + " (2)", long40), library.list());
    }

    @Test
    void applyLeavesPersonalFieldsAlone() {
        UserPresetLibrary library = new UserPresetLibrary(dir.resolve("presets"));
        TypingConfig saved = TypingConfig.defaults();
        saved.appearStyle = AppearStyle.POP;
        saved.animateSigns = false;
        assertTrue(library.save("Pop", saved).ok());
        TypingConfig target = TypingConfig.defaults();
        target.appearStyle = AppearStyle.NONE;
        target.animateSigns = true;
        // The lowercase "pop" finds "Pop"; appearStyle is copied while animateSigns keeps the
        // target's true.
        assertTrue(library.apply("pop", target).ok());
        assertEquals(AppearStyle.POP, target.appearStyle);
        assertTrue(target.animateSigns);
    }

    /**
     * The fragments are spliced in unquoted, so callers pass JSON literals: a quoted name, and a
     * bare or quoted version.
     */
    private Status importJson(UserPresetLibrary library, String version, String name, String settings) throws IOException {
        Path file = Files.writeString(Files.createTempFile(dir, "import", ".json"), "{\"format\":\"typinganimation-preset\","
                + "\"version\":" + version + ",\"name\":" + name + ",\"settings\":" + settings + "}");
        return library.importFile(file).status();
    }
}
