package dev.typinganimation.mc;

import static dev.typinganimation.HostRun.region;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Modern UI's stand-in loaded, its EditBox renderer draws the chat input and the mod's bridges take it over. */
class ModernUiEditorAnimationTest {
    @TempDir
    Path dir;

    @Test
    void chatDrawnByModernUiAnimatesWithOneSoundPerEdit() throws Exception {
        // Frames apart, so that the sound limiter lets every key through.
        String output = HostRun.start(dir, "\"durationMs\": 1000", "modernui", List.of("open chat", "type h", "wait 3",
                "type e", "wait 3", "type y", "screenshot typing.png", "wait 80", "screenshot typed.png", "quit")).output();
        assertTrue(output.contains("[typinganimation] Modern UI EditBox renderer connected"), output);
        assertEquals(3, output.lines().filter(line -> line.startsWith("[sound] play")).count(), output);
        // The input's text row from x 4 up to the caret after "hey", above the "_" caret.
        int[] row = {4, 227, 18, 8};
        assertFalse(Arrays.equals(region(dir, "typing.png", row), region(dir, "typed.png", row)));
    }
}
