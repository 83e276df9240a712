package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;
import dev.typinganimation.core.BundledSoundResources;
import dev.typinganimation.core.CustomSoundPackLibrary;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        script.add("quit");
        String out = start(dir.resolve("on"), "\"adaptiveTyping\": false, \"soundVariation\": false, "
                + "\"soundVolume\": 0.7, \"soundPitch\": 1.2", script);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            for (String action : List.of("key", "space", "backspace", "enter")) {
                expected.add("[sound] play typinganimation:typing.typewriter." + action + " volume=0.70 pitch=1.20");
            }
        }
        assertEquals(expected, out.lines().filter(l -> l.startsWith("[sound] play")).toList(), out);
        assertTrue(out.contains("[chat] a"), out);

        String off = start(dir.resolve("off"), "\"typingSounds\": false", script);
        assertTrue(off.contains("[chat] a") && !off.contains("[sound] play"), off);
    }

    @Test
    void aCustomPackInTheLibraryBeforeTheStartIsPlayed() throws Exception {
        Path game = dir.resolve("custom");
        Path pack = dir.resolve("clicky.zip");
        try (InputStream sample = getClass().getResourceAsStream("/assets/typinganimation/sounds/typing/soft/key_1.ogg");
             OutputStream out = Files.newOutputStream(pack); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.json"));
            zip.write("{\"format\":1,\"name\":\"Clicky\",\"sounds\":{\"key\":\"k.ogg\"}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("k.ogg"));
            sample.transferTo(zip);
        }
        String id = new CustomSoundPackLibrary(game.resolve("config/typinganimation-sounds")).importPack(pack).pack().id();
        String out = start(game, "\"customSoundPack\": \"" + id + "\"", List.of("open chat", "type a", "quit"));
        assertTrue(out.contains("[sound] play typinganimation_custom:custom." + id + ".key volume=0.50 pitch="), out);
        assertTrue(!out.contains("(unregistered)"), out);
    }

    @Test
    void theBundledSoundsComeAsAFallbackPackOnlyWhileNoPackHoldsThemAll() throws Exception {
        List<String> script = List.of("open chat", "type a", "quit");
        String bare = start(dir.resolve("bare"), "", script);
        assertTrue(bare.contains("[resources] reload with packs: typinganimation:bundled_sounds, vanilla"), bare);
        assertTrue(bare.contains("[sound] play typinganimation:typing.typewriter.key") && !bare.contains("(unregistered)"), bare);

        Path game = dir.resolve("full");
        Path assets = game.resolve("resourcepacks/full/assets/typinganimation");
        for (String path : BundledSoundResources.PATHS) {
            Files.createDirectories(assets.resolve(path).getParent());
            try (InputStream in = getClass().getResourceAsStream("/assets/typinganimation/" + path)) {
                Files.copy(in, assets.resolve(path));
            }
        }
        String full = start(game, "", script);
        assertTrue(full.contains("[resources] reload with packs: vanilla, file/full"), full);
        assertTrue(full.contains("[sound] play typinganimation:typing.typewriter.key") && !full.contains("(unregistered)"), full);
    }

    /** Starts the client on a config holding only the given JSON members; returns its output. */
    private static String start(Path game, String config, List<String> script) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/typinganimation.json"), "{" + config + "}");
        HostRun.Result run = HostRun.run(script, "", game);
        assertEquals(0, run.exitCode(), run.output());
        return run.output();
    }
}
