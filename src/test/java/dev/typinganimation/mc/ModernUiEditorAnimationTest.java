package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Modern UI's stand-in loaded, its EditBox renderer draws the chat input and the mod's bridges take it over. */
class ModernUiEditorAnimationTest {
    @TempDir
    Path dir;

    @Test
    void chatDrawnByModernUiAnimatesWithOneSoundPerEdit() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/typinganimation.json"), "{\"durationMs\": 1000}");
        // Frames apart, so that the sound limiter lets every key through.
        HostRun.Result result = HostRun.run(List.of("open chat", "type h", "wait 3", "type e", "wait 3", "type y",
                "screenshot typing.png", "wait 80", "screenshot typed.png", "quit"), "modernui", dir);
        String output = result.output();
        assertEquals(0, result.exitCode(), output);
        assertTrue(output.contains("[typinganimation] Modern UI EditBox renderer connected"), output);
        assertEquals(3, output.lines().filter(line -> line.startsWith("[sound] play")).count(), output);
        assertFalse(Arrays.equals(text("typing.png"), text("typed.png")));
    }

    /** The input's text row from x 4 up to the caret after "hey", in GUI units (GUI scale 2). */
    private int[] text(String screenshot) throws IOException {
        BufferedImage image = ImageIO.read(dir.resolve("screenshots").resolve(screenshot).toFile());
        return image.getRGB(8, 454, 36, 22, null, 0, 36);
    }
}
