/*
 * Checks which typing sounds reach the client, using the [sound] play lines the host prints. One
 * test runs the same four paced strokes in chat, a book and a sign. It expects key, space,
 * backspace and enter at the set volume and pitch in each, plus a key sound when chat recalls the
 * sent line, and no sounds once typingSounds is false. The other test checks that the bundled
 * sounds join the pack list only while no resource pack supplies every bundled path.
 */
package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;
import dev.typinganimation.core.BundledSoundResources;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sounds the client is asked to play while a player types in chat, on a book page and on a sign. */
class TypingSoundsTest {
    /** A key, a space (the next letter falls in the same frame and is held back), backspace, enter; paced apart. */
    private static final List<String> STROKES = List.of("type a", "sleep 80", "type  b", "sleep 80", "key backspace",
            "sleep 80", "key enter", "sleep 80");

    @TempDir
    Path dir;

    @Test
    void everyFieldPlaysItsActionsAtTheConfiguredLevelsUntilSwitchedOff() throws Exception {
        List<String> script = new ArrayList<>();
        for (String screen : List.of("chat", "book", "sign")) {
            script.add("open " + screen);
            script.addAll(STROKES);
        }
        // Recalling the sent line replaces the chat's text.
        script.addAll(List.of("open chat", "key up", "sleep 80", "quit"));
        // Adaptive typing and variation are off, so every play line carries exactly volume 0.70
        // and pitch 1.20.
        String out = HostRun.start(dir.resolve("on"), "\"adaptiveTyping\": false, \"soundVariation\": false, "
                + "\"soundVolume\": 0.7, \"soundPitch\": 1.2", "", script).output();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            for (String action : List.of("key", "space", "backspace", "enter")) {
                expected.add("[sound] play typinganimation:typing.typewriter." + action + " volume=0.70 pitch=1.20");
            }
        }
        // The key up recall plays a plain key sound, making thirteen lines: four per field for
        // three fields, then this one.
        expected.add(expected.get(0));
        assertEquals(expected, out.lines().filter(l -> l.startsWith("[sound] play")).toList(), out);
        assertTrue(out.contains("[chat] a"), out);

        // One switch in front of every field's sounds.
        String off = HostRun.start(dir.resolve("off"), "\"typingSounds\": false", "", script.subList(0, 9)).output();
        // The first nine steps are opening chat and its eight strokes; the line is still sent, but
        // no sound plays.
        assertTrue(off.contains("[chat] a") && !off.contains("[sound] play"), off);
    }

    @Test
    void theBundledSoundsComeAsAFallbackPackOnlyWhileNoPackHoldsThemAll() throws Exception {
        List<String> script = List.of("open chat", "type a", "quit");
        String bare = HostRun.start(dir.resolve("bare"), "", "", script).output();
        // With no pack holding the sounds, the bundled pack is listed ahead of vanilla.
        assertTrue(bare.contains("[resources] reload with packs: typinganimation:bundled_sounds, vanilla"), bare);
        assertTrue(bare.contains("[sound] play typinganimation:typing.typewriter.key") && !bare.contains("(unregistered)"), bare);

        Path game = dir.resolve("full");
        Path assets = game.resolve("resourcepacks/full/assets/typinganimation");
        // Copies every bundled path into a folder pack, so that pack holds them all.
        for (String path : BundledSoundResources.PATHS) {
            Files.createDirectories(assets.resolve(path).getParent());
            try (InputStream in = getClass().getResourceAsStream("/assets/typinganimation/" + path)) {
                Files.copy(in, assets.resolve(path));
            }
        }
        String full = HostRun.start(game, "", "", script).output();
        // The reload list now lacks the bundled pack, and below, the key sound must still resolve.
        assertTrue(full.contains("[resources] reload with packs: vanilla, file/full"), full);
        assertTrue(full.contains("[sound] play typinganimation:typing.typewriter.key") && !full.contains("(unregistered)"), full);
    }
}
