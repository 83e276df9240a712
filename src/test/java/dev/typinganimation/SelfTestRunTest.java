package dev.typinganimation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfTestRunTest {
    @Test
    void everyCheckPassesWithTheOptionalModsLoaded(@TempDir Path gameDir) throws Exception {
        // The script only keeps the client open; the self-test stops it when done.
        HostRun.Result run = HostRun.run(List.of("sleep 110000"), "bettercommandblockui,scholar", gameDir,
                "-Dtypinganimation.selfTest=true");
        for (String check : List.of("book", "sign", "hanging-sign", "cursor-bar", "cursor-underline", "cursor-block",
                "sound-pack", "style-library", "better-command", "scholar")) {
            assertTrue(run.output().contains("[typinganimation] self-test " + check + ": PASS"), check + "\n" + run.output());
        }
        assertEquals(0, run.exitCode(), run.output());
    }
}
