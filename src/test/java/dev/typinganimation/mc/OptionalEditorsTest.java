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

/**
 * Better Command Block UI's command editor and Scholar's book, through their stand-ins, as a player
 * uses them: each run is compared with one that leaves multi-line boxes to the editors' own drawing.
 */
class OptionalEditorsTest {
    /** Effects long enough that a screenshot right after an edit catches them. */
    private static final String SLOW = "\"durationMs\": 1000, \"removeDurationMs\": 1000";
    private static final String NATIVE = SLOW + ", \"animateMultiline\": false";

    @TempDir
    Path dir;

    @Test
    void commandEditorAnimatesTypingAndDeletingWithOneSoundPerEdit() throws Exception {
        List<String> script = List.of("open class bettercommandblockui.main.ui.screen.BetterCommandBlockScreen",
                "type say hello", "screenshot typing.png", "sleep 1200", "screenshot typed.png", "key home", "sleep 100",
                "key delete", "screenshot deleting.png", "sleep 1200", "screenshot deleted.png", "quit");
        Path animated = start(dir.resolve("animated"), SLOW, "bettercommandblockui", script);
        Path plain = start(dir.resolve("plain"), NATIVE, "bettercommandblockui", script);
        // The first row, 5 inside the field at (30, 32), right of the caret bar that Home leaves at x 35.
        int[] row = {37, 36, 30, 11};
        assertFalse(Arrays.equals(region(animated, "typing.png", row), region(animated, "typed.png", row)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", row), region(animated, "deleted.png", row)));
        assertArrayEquals(region(plain, "typed.png", row), region(animated, "typed.png", row));
        assertArrayEquals(region(plain, "deleted.png", row), region(animated, "deleted.png", row));
        assertEquals(List.of(0, 1), List.of(sounds(animated, "key home"), sounds(animated, "key delete")));
    }

    @Test
    void bookPagesAnimateAndATurnDropsTheOldPagesEffects() throws Exception {
        // The last deletions leave the page empty, like the next one, so only the turn itself can
        // drop their ghosts.
        List<String> script = List.of(
                "open class io.github.mortuusars.scholar.client.gui.screen.edit.InHandSpreadBookEditScreen",
                "type One", "screenshot typing.png", "sleep 1200", "screenshot typed.png", "key left", "sleep 100",
                "key backspace", "screenshot deleting.png", "sleep 1200", "screenshot deleted.png", "key end",
                "key backspace", "key backspace", "key pagedown", "screenshot turned.png", "quit");
        Path animated = start(dir.resolve("animated"), SLOW, "scholar", script);
        Path plain = start(dir.resolve("plain"), NATIVE, "scholar", script);
        // The left page's first line at (88, 36): "One" left of the caret at its end, then what
        // follows the caret that Left and Backspace leave after "O".
        int[] typedText = {88, 35, 16, 10};
        int[] afterCaret = {96, 35, 16, 10};
        assertFalse(Arrays.equals(region(animated, "typing.png", typedText), region(animated, "typed.png", typedText)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", afterCaret),
                region(animated, "deleted.png", afterCaret)));
        assertArrayEquals(region(plain, "typed.png", typedText), region(animated, "typed.png", typedText));
        assertArrayEquals(region(plain, "deleted.png", afterCaret), region(animated, "deleted.png", afterCaret));
        assertArrayEquals(region(plain, "turned.png", afterCaret), region(animated, "turned.png", afterCaret));
        assertEquals(List.of(0, 1), List.of(sounds(animated, "key left"), sounds(animated, "key backspace")));
    }

    /** Starts the client with a stand-in mod on a config holding the given fields; returns its game dir. */
    private static Path start(Path game, String config, String mod, List<String> script)
            throws IOException, InterruptedException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/typinganimation.json"), "{" + config + "}");
        HostRun.Result result = HostRun.run(script, mod, game);
        assertEquals(0, result.exitCode(), result.output());
        Files.writeString(game.resolve("output.txt"), result.output());
        return game;
    }

    /** Sounds printed while the first script command starting with command ran. */
    private static int sounds(Path game, String command) throws IOException {
        int count = 0;
        for (String line : Files.readAllLines(game.resolve("output.txt"))) {
            if (line.startsWith("[script] " + command)) return count;
            if (line.startsWith("[script] ")) count = 0;
            else if (line.startsWith("[sound] play ")) count++;
        }
        throw new AssertionError("no command " + command);
    }

    /** Pixels of a screenshot inside {x, y, width, height} in GUI units (GUI scale 2). */
    private static int[] region(Path game, String screenshot, int[] area) throws IOException {
        BufferedImage image = ImageIO.read(game.resolve("screenshots").resolve(screenshot).toFile());
        return image.getRGB(area[0] * 2, area[1] * 2, area[2] * 2, area[3] * 2, null, 0, area[2] * 2);
    }
}
