package dev.typinganimation.mc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
        Path animated = start(dir.resolve("animated"), SLOW, script);
        Path plain = start(dir.resolve("plain"), SLOW + ", \"animateChat\": false", script);
        // The input's text row between the caret bar Home leaves at x 4 and the "_" after "Hello world".
        int[] row = {5, 227, 54, 11};
        assertFalse(Arrays.equals(region(animated, "typing.png", row), region(animated, "typed.png", row)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", row), region(animated, "deleted.png", row)));
        assertArrayEquals(region(plain, "typed.png", row), region(animated, "typed.png", row));
        assertArrayEquals(region(plain, "deleted.png", row), region(animated, "deleted.png", row));
    }

    @Test
    void cursorStylesDrawTheirShapeInTheChosenColour() throws Exception {
        // {style, width and height in GUI units}: a 3 wide bar, a "_"-wide underline 3 high, a block.
        for (String[] style : new String[][] {{"BAR", "3", "11"}, {"UNDERLINE", "6", "3"}, {"BLOCK", "6", "11"}}) {
            Path game = start(dir.resolve(style[0]), "\"cursorStyle\": \"" + style[0] + "\", \"cursorColor\": \"RED\", "
                    + "\"cursorWidth\": 3, \"cursorKeepVisibleWhileTyping\": true",
                    List.of("open chat", "type ab", "screenshot cursor.png", "quit"));
            BufferedImage image = ImageIO.read(game.resolve("screenshots/cursor.png").toFile());
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -1;
            int maxY = -1;
            int count = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int p = image.getRGB(x, y);
                    int r = p >>> 16 & 255;
                    int g = p >>> 8 & 255;
                    int b = p & 255;
                    // The block is red at 40 % over the chat strip; the others are opaque 0xFF7A90.
                    if (style[0].equals("BLOCK") ? r > 60 && r > g * 1.5 && b > g && b < r
                            : r >= 254 && Math.abs(g - 0x7A) <= 1 && Math.abs(b - 0x90) <= 1) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        count++;
                    }
                }
            }
            int width = Integer.parseInt(style[1]) * 2;
            int height = Integer.parseInt(style[2]) * 2;
            assertEquals(List.of(width, height, width * height), List.of(maxX - minX + 1, maxY - minY + 1, count),
                    style[0]);
        }
    }

    @Test
    void bookPageTypingAnimatesAndAPageTurnReplaysNothing() throws Exception {
        Path game = start(dir.resolve("book"), SLOW, List.of("open book", "type One", "screenshot typing.png",
                "wait 80", "screenshot typed.png", "key pagedown", "type Two", "key pageup", "screenshot turned.png",
                "quit"));
        // "One" on the first line of the page, left of the caret at its end.
        int[] line = {157, 35, 18, 11};
        assertFalse(Arrays.equals(region(game, "typing.png", line), region(game, "typed.png", line)));
        assertArrayEquals(region(game, "typed.png", line), region(game, "turned.png", line));
    }

    /** Starts the client on a config holding the given fields and the script; returns its game dir. */
    private static Path start(Path game, String config, List<String> script) throws IOException, InterruptedException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/typinganimation.json"), "{" + config + "}");
        HostRun.Result result = HostRun.run(script, "", game);
        assertEquals(0, result.exitCode(), result.output());
        return game;
    }

    /** Pixels of a screenshot inside {x, y, width, height} in GUI units (GUI scale 2). */
    private static int[] region(Path game, String screenshot, int[] area) throws IOException {
        BufferedImage image = ImageIO.read(game.resolve("screenshots").resolve(screenshot).toFile());
        return image.getRGB(area[0] * 2, area[1] * 2, area[2] * 2, area[3] * 2, null, 0, area[2] * 2);
    }
}
