package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.typinganimation.HostRun;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sign editor, seen in screenshots taken the frame after an edit and once it has settled. */
class SignEditingTest {
    @TempDir
    Path game;

    @Test
    void typingAppearsBackspaceGhostsAndTheCaretGlides() throws Exception {
        // Short effects, and a caret held visible after each edit, so the blink cannot hide it. The
        // self-test runs the hanging sign through the same mixin.
        List<String> script = List.of("open sign", "type Hello", "screenshot typed0.png", "wait 8", "screenshot typed1.png",
                // Sign lines are centred, so the line is emptied: no glyph is left to glide beside the ghosts.
                "key backspace", "key backspace", "key backspace", "key backspace", "key backspace",
                "screenshot ghost0.png", "wait 20", "screenshot ghost1.png",
                "type Hi", "wait 8", "key left", "screenshot left0.png", "wait 6", "screenshot left1.png", "key escape",
                // A line change restarts the blink from the screen's age: a fresh screen, opened once
                // its classes are loaded, shows the caret for its first second.
                "open sign", "key down", "screenshot down0.png", "wait 6", "screenshot down1.png", "quit");
        HostRun.start(game, "\"durationMs\": 100, \"staggerMs\": 0, \"cursorBlinkMs\": 2000, "
                + "\"cursorKeepVisibleWhileTyping\": true", "", script);
        // A "_" caret that moved changes 2 x 20 pixels; glyphs on their way in or out change more.
        assertTrue(difference("typed")[0] > 100);
        assertTrue(difference("ghost")[0] > 100);
        // A caret that jumped is in the same place in both shots; one that glides starts where it was.
        int[] left = difference("left");
        assertTrue(left[3] - left[1] >= 4, "left");
        int[] down = difference("down");
        assertTrue(down[4] - down[2] >= 10, "down");
    }

    /** {count, minX, minY, maxX, maxY} of the pixels that differ between the two shots of a step. */
    private int[] difference(String step) throws Exception {
        BufferedImage a = ImageIO.read(game.resolve("screenshots/" + step + "0.png").toFile());
        BufferedImage b = ImageIO.read(game.resolve("screenshots/" + step + "1.png").toFile());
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
