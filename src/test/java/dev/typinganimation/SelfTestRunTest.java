package dev.typinganimation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfTestRunTest {
    @Test
    void everyCheckPassesWithTheOptionalModsLoadedAndStartedInGameLeavesNoScreenOpen(@TempDir Path gameDir) throws Exception {
        // Started in game with no screen open; one state a frame shows the screen each check leaves
        // behind, in the frame that check ends. The self-test stops the client when done.
        List<String> script = new ArrayList<>(List.of("open none"));
        script.addAll(Collections.nCopies(3000, "state"));
        HostRun.Result run = HostRun.run(script, "bettercommandblockui,scholar", gameDir, "-Dtypinganimation.selfTest=true");
        for (String check : List.of("book", "sign", "hanging-sign", "cursor-bar", "cursor-underline", "cursor-block",
                "sound-pack", "style-library", "better-command", "scholar")) {
            String pass = "[typinganimation] self-test " + check + ": PASS";
            assertTrue(run.output().contains(pass), check + "\n" + run.output());
            String after = run.output().substring(run.output().indexOf(pass));
            assertTrue(after.substring(after.indexOf("[script] state")).startsWith("[script] state: no screen"),
                    check + " left its screen open\n" + run.output());
        }
        assertEquals(0, run.exitCode(), run.output());
    }
}
