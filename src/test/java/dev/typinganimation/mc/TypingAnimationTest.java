package dev.typinganimation.mc;

import static dev.typinganimation.HostRun.region;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.typinganimation.HostRun;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Typing in chat and on a book page, and the custom cursor, seen in the client's screenshots. */
class TypingAnimationTest {
    /** Effects long enough that a screenshot right after an edit catches them. */
    private static final String SLOW = "\"durationMs\": 1000, \"removeDurationMs\": 1000";

    @TempDir
    Path dir;

    @Test
    void chatTypingAndDeletingAnimateThenRestOnTheGamesOwnText() throws Exception {
        List<String> script = List.of("open chat", "type Hello world", "screenshot typing.png", "wait 80",
                "screenshot typed.png", "key home", "wait 10", "key delete", "screenshot deleting.png", "wait 80",
                "screenshot deleted.png", "quit");
        Path animated = dir.resolve("animated");
        Path plain = dir.resolve("plain");
        HostRun.start(animated, SLOW, "", script);
        HostRun.start(plain, SLOW + ", \"animateChat\": false", "", script);
        // The input's text row right of the caret, which starts each step at x 4, up to the "_" after "Hello world".
        int[] row = {10, 227, 49, 11};
        assertFalse(Arrays.equals(region(animated, "typing.png", row), region(animated, "typed.png", row)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", row), region(animated, "deleted.png", row)));
        // With animateChat off the chat input is the game's own drawing, still while typing.
        assertArrayEquals(region(plain, "typing.png", row), region(plain, "typed.png", row));
        assertArrayEquals(region(plain, "typed.png", row), region(animated, "typed.png", row));
        assertArrayEquals(region(plain, "deleted.png", row), region(animated, "deleted.png", row));
    }

    @Test
    void cursorTakesItsStyleWidthAndHexColour() throws Exception {
        // The self-test checks every style in a preset colour; this is the hex colour path in chat.
        HostRun.start(dir, "\"cursorStyle\": \"UNDERLINE\", \"cursorCustomColor\": true, \"cursorHexColor\": "
                + "\"#00ff7a\", \"cursorWidth\": 3, \"cursorKeepVisibleWhileTyping\": true", "",
                List.of("open chat", "type ab", "screenshot cursor.png", "quit"));
        BufferedImage image = ImageIO.read(dir.resolve("screenshots/cursor.png").toFile());
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x00FF7A) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    count++;
                }
            }
        }
        // One "_" (6 GUI units) wide, 3 high, at GUI scale 2, and solid.
        assertEquals(List.of(12, 6, 72), List.of(maxX - minX + 1, maxY - minY + 1, count));
    }

    @Test
    void bookPageTypingAnimatesAndAPageTurnReplaysNothing() throws Exception {
        HostRun.start(dir, SLOW, "", List.of("open book", "type One", "screenshot typing.png", "wait 80",
                "screenshot typed.png", "key pagedown", "type Two", "key pageup", "screenshot turned.png", "quit"));
        // "One" on the first line of the page, above the "_" caret, left of it at its end.
        int[] line = {157, 35, 18, 8};
        assertFalse(Arrays.equals(region(dir, "typing.png", line), region(dir, "typed.png", line)));
        assertArrayEquals(region(dir, "typed.png", line), region(dir, "turned.png", line));
    }
}
