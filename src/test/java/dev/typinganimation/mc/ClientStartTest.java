/*
 * Runs the client host three times over one game folder with the same script, and reads the
 * configured volume back from the key sound it plays. The first start must write a config equal to
 * the defaults. The second must pick up a hand edit to soundVolume. The third, given truncated
 * JSON, must name the file it could not read and play at the default 0.50.
 */
package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.typinganimation.HostRun;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.TypingConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as a player runs it: mod found, mixins applied, entrypoint called, config loaded or created. */
class ClientStartTest {
    /** The first key after the start plays at the configured volume, which shows the value that was read. */
    private static final List<String> SCRIPT = List.of("wait 3", "open chat", "type a", "quit");

    @TempDir
    Path game;

    @Test
    void startWritesDefaultsReadsHandEditsAndSurvivesABrokenFile() throws Exception {
        HostRun.Result first = HostRun.run(SCRIPT, "", game);
        assertEquals(0, first.exitCode(), first.output());
        String out = first.output();
        assertTrue(out.contains("[loader] mixin config added: typinganimation.mixins.json (typinganimation)"), out);
        assertTrue(out.contains("[loader] mixins applied to net.minecraft.client.Minecraft: dev.typinganimation.mixin.MinecraftMixin"), out);
        assertTrue(out.contains("[loader] entrypoint client of typinganimation: dev.typinganimation.fabric.TypingAnimationFabric"), out);
        assertTrue(out.contains("typing.typewriter.key volume=0.50"), out);
        Path file = game.resolve("config/typinganimation.json");
        // Both sides are parsed, so the comparison covers content, not spacing.
        assertEquals(JsonParser.parseString(ConfigManager.toJson(TypingConfig.defaults())),
                JsonParser.parseString(Files.readString(file)));

        // The replace relies on toJson writing "soundVolume": 0.5 with exactly this spacing;
        // otherwise it changes nothing and the 0.80 check fails.
        Files.writeString(file, Files.readString(file).replace("\"soundVolume\": 0.5", "\"soundVolume\": 0.8"));
        String second = HostRun.run(SCRIPT, "", game).output();
        assertTrue(second.contains("typing.typewriter.key volume=0.80"), second);

        // An unclosed object that cannot be parsed.
        Files.writeString(file, "{\"soundVolume\": 0.8,");
        String third = HostRun.run(SCRIPT, "", game).output();
        assertTrue(third.contains("[typinganimation] Could not read " + file), third);
        assertTrue(third.contains("typing.typewriter.key volume=0.50"), third);
    }
}
