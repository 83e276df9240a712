package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both sign editors, seen in screenshots taken the frame after an edit and once it has settled. */
class SignEditingTest {
    @TempDir
    Path game;

    @Test
    void typingAppearsBackspaceGhostsAndTheCaretGlidesOnBothSigns() throws Exception {
        // Short effects, and a caret held visible after each edit, so the blink cannot hide it.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/typinganimation.json"),
                "{\"durationMs\": 100, \"staggerMs\": 0, \"cursorBlinkMs\": 2000, \"cursorKeepVisibleWhileTyping\": true}");
        List<String> script = new ArrayList<>();
        for (String sign : List.of("sign", "hanging_sign")) {
            // Down first: a line change restarts the blink from the screen's ticks, visible in its first second.
            script.addAll(List.of("open " + sign, "key down", "screenshot " + sign + "-down0.png", "wait 6",
                    "screenshot " + sign + "-down1.png", "type Hello", "screenshot " + sign + "-typed0.png", "wait 12",
                    "screenshot " + sign + "-typed1.png", "key left", "screenshot " + sign + "-left0.png", "wait 10",
                    "screenshot " + sign + "-left1.png", "key backspace", "screenshot " + sign + "-ghost0.png", "wait 20",
                    "screenshot " + sign + "-ghost1.png", "key escape"));
        }
        script.add("quit");
        HostRun.Result run = HostRun.run(script, "", game);
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("dev.typinganimation.mixin.SignEditScreenMixin"), run.output());
        for (String sign : List.of("sign", "hanging_sign")) {
            // A caret alone changes at most 2 x 22 pixels; glyphs on their way in or out change more.
            assertTrue(difference(sign, "typed")[0] > 100, sign);
            assertTrue(difference(sign, "ghost")[0] > 80, sign);
            // A caret that jumped is in the same place in both shots; one that glides starts where it was.
            int[] left = difference(sign, "left");
            assertTrue(left[3] - left[1] >= 4, sign + " left");
            int[] down = difference(sign, "down");
            assertTrue(down[4] - down[2] >= 10, sign + " down");
        }
    }

    /** {count, minX, minY, maxX, maxY} of the pixels that differ between the two shots of a step. */
    private int[] difference(String sign, String step) throws Exception {
        BufferedImage a = ImageIO.read(game.resolve("screenshots/" + sign + "-" + step + "0.png").toFile());
        BufferedImage b = ImageIO.read(game.resolve("screenshots/" + sign + "-" + step + "1.png").toFile());
        int[] box = {0, Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    box[0]++;
                    box[1] = Math.min(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], x);
                    box[4] = Math.max(box[4], y);
                }
            }
        }
        return box;
    }
}
