/*
 * Drives the settings screens through HostRun scripts and checks four things: the printed screen
 * states, the saved config JSON, the preset and sound pack folders, and screenshot regions. The
 * first test reaches the screen through Mod Menu, then from the options screen on a second start
 * in the same game folder, so the second run sees what the first saved. The library tests open a
 * fresh library on the game's folder afterwards to see what the run left. The preview test
 * compares a run with the mod enabled against one with it switched off.
 */
package dev.typinganimation.mc;

import static dev.typinganimation.HostRun.region;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.typinganimation.HostRun;
import dev.typinganimation.core.CustomSoundPackLibrary;
import dev.typinganimation.core.UserPresetLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings screen, its two entry points and the two libraries, driven by a player's script. */
class SettingsScreensTest {
    @TempDir
    Path dir;

    @Test
    void settingsAreReachedChangedSavedAndShownAgain() throws Exception {
        Path game = dir.resolve("game");
        // With Mod Menu the options button may be switched off; Mod Menu still leads to the settings.
        HostRun.Result first = HostRun.run(List.of("open title", "click Mods", "click Typing Animation", "click Advanced",
                "click Animation", "click Appear:", "click General", "click Options button", "click Done", "click Done",
                "open options", "state", "quit"), "modmenu", game);
        // A non-zero exit fails, with the whole output as the message.
        assertEquals(0, first.exitCode(), first.output());
        String out = first.output();
        assertTrue(out.contains("screen: dev.typinganimation.mc.ConfigScreen"), out);
        assertTrue(out.contains("[script] state net.minecraft.client.gui.screens.options.OptionsScreen"), out);
        // The options screen shows no button with this label, since this run saved optionsButton
        // as false.
        assertFalse(out.contains("\"Typing Animation...\""), out);
        JsonObject saved = config(game);
        // A single click on Appear: left SLIDE_DOWN saved.
        assertEquals("SLIDE_DOWN", saved.get("appearStyle").getAsString());
        assertFalse(saved.get("optionsButton").getAsBoolean());

        // Without Mod Menu the button cannot stay off; the next start shows the saved settings.
        HostRun.Result second = HostRun.run(List.of("open options", "click Typing Animation", "click Animation", "state",
                "click Preset:", "state", "click Done", "quit"), "", game);
        out = second.output();
        // The reloaded Slide down is shown first; the Preset: click then moves to Default, and
        // that choice saves SLIDE_UP.
        assertShownAfter(out, "\"Appear: Slide down\"", "\"Preset: Default\"");
        assertTrue(out.contains("\"Preset: Custom\""), out);
        assertEquals("SLIDE_UP", config(game).get("appearStyle").getAsString());
    }

    @Test
    void presetLibrarySavesCopiesRenamesExportsImportsAppliesAndDeletes() throws Exception {
        Path game = dir.resolve("game");
        Path shared = dir.resolve("shared.json");
        HostRun.Result run = HostRun.run(List.of("open options", "click Typing Animation", "click Simple",
                "click Preset:", "click Preset library", "click Preset name", "type Cozy", "click Save",
                "click Preset name", "key end", "key backspace+ctrl", "type Copy", "click Duplicate",
                "click Preset name", "key end", "key backspace+ctrl",
                "type Renamed", "click Rename", "click File path", "type " + shared, "click Export", "drop " + shared,
                "click Import", "click Back", "click Preset:", "click Preset library", "click Apply", "state",
                "click Preset library", "click Delete", "click Delete", "quit"), "", game);
        assertEquals(0, run.exitCode(), run.output());
        // Cozy kept the Minimal look, which Apply brought back after the switch to Soft.
        String out = run.output();
        // Preset: Minimal must appear after the Apply click is logged, not merely in an earlier
        // state.
        assertShownAfter(out, "[script] click Button \"Apply\"", "\"Preset: Minimal\"");
        assertTrue(Files.readString(shared).contains("Renamed"));
        // The exported file, dropped back and imported, meets the taken name Renamed and is stored
        // as Renamed (2).
        assertEquals(List.of("Renamed", "Renamed (2)"),
                new UserPresetLibrary(game.resolve("config/typinganimation-presets")).list());
    }

    @Test
    void soundLibraryImportsUsesPreviewsAndDeletesAPack() throws Exception {
        Path game = dir.resolve("game");
        Path pack = dir.resolve("clicky.zip");
        // Plain text under a .zip name, so the first Import must fail and leave the built-in
        // sounds selected.
        Path bad = Files.writeString(dir.resolve("bad.zip"), "not a zip");
        try (InputStream sample = getClass().getResourceAsStream("/assets/typinganimation/sounds/typing/soft/key_1.ogg");
             OutputStream out = Files.newOutputStream(pack); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.json"));
            // The manifest names the pack and maps the key sound to the k.ogg entry written next.
            zip.write("{\"format\":1,\"name\":\"Clicky keys\",\"sounds\":{\"key\":\"k.ogg\"}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("k.ogg"));
            // A bundled sound becomes the pack's audio. The try block closes the zip, which
            // finishes the archive before the run reads it.
            sample.transferTo(zip);
        }
        HostRun.Result run = HostRun.run(List.of("open options", "click Typing Animation", "click Simple",
                "click Sound pack", "drop " + bad, "click Import", "state", "drop " + pack, "click Import", "wait 10",
                "click Use", "click Back", "state", "click Preview sound", "wait 20", "click Sound pack",
                "click Delete", "click Delete", "wait 10", "click Back", "state", "quit"), "", game);
        String out = run.output();
        assertEquals(0, run.exitCode(), out);
        assertShownAfter(out, "\"Selected: Built-in sounds\"", "\"Sound pack: Clicky keys\"");
        // The preview played under the typinganimation_custom namespace, and no sound was logged
        // as unregistered.
        assertTrue(out.contains("play typinganimation_custom:custom.") && !out.contains("(unregistered)"), out);
        assertShownAfter(out, "\"Sound pack: Clicky keys\"", "\"Sound pack: Built-in\"");
        // After Delete the pack folder lists nothing and the saved customSoundPack is an empty
        // string.
        assertTrue(new CustomSoundPackLibrary(game.resolve("config/typinganimation-sounds")).list().isEmpty());
        assertEquals("", config(game).get("customSoundPack").getAsString());
    }

    @Test
    void previewBoxAnimatesAndSoundsWithTheKindSwitchesOffUntilTheModIsOff() throws Exception {
        List<String> script = List.of("open options", "click Typing Animation", "click Try it here", "type Hello",
                "screenshot typing.png", "wait 60", "screenshot typed.png", "quit");
        // All three field kinds are off, yet the preview box must still animate and sound.
        String kindsOff = "\"settingsModeChosen\": true, \"durationMs\": 1000, \"animateChat\": false, "
                + "\"animateOtherFields\": false, \"animateMultiline\": false";
        Path on = dir.resolve("on");
        Path off = dir.resolve("off");
        String out = HostRun.start(on, kindsOff, "", script).output();
        assertTrue(out.contains("play typinganimation:typing.typewriter.key"), out);
        out = HostRun.start(off, kindsOff + ", \"enabled\": false", "", script).output();
        // With enabled false as well, the preview plays no typing sound.
        assertFalse(out.contains("play typinganimation:typing."), out);
        // "Hel" in the simple page's preview box, left of the caret.
        int[] text = {62, 172, 16, 10};
        assertFalse(Arrays.equals(region(on, "typing.png", text), region(on, "typed.png", text)));
        // Switched off, the preview's text is identical in both shots.
        assertArrayEquals(region(off, "typing.png", text), region(off, "typed.png", text));
    }

    /** Both are shown, the later one after the first showing of the earlier one. */
    private static void assertShownAfter(String out, String earlier, String later) {
        // Compares the last showing of later with the first showing of earlier: earlier at 10 and
        // later at 5 and 40 passes because 40 > 10. A later that never shows gives -1 and fails.
        assertTrue(out.contains(earlier) && out.lastIndexOf(later) > out.indexOf(earlier), out);
    }

    private static JsonObject config(Path game) throws IOException {
        // Parses the saved config; Gson's getAsJsonObject throws if the root is not an object.
        return JsonParser.parseString(Files.readString(game.resolve("config/typinganimation.json"))).getAsJsonObject();
    }
}
