package dev.typinganimation.mc;

import static dev.typinganimation.HostRun.region;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.typinganimation.HostRun;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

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
        Path animated = dir.resolve("animated");
        Path plain = dir.resolve("plain");
        String out = HostRun.start(animated, SLOW, "bettercommandblockui", script).output();
        HostRun.start(plain, NATIVE, "bettercommandblockui", script);
        // The first row, 5 inside the field at (30, 32), right of the "_" caret (shadow included) that
        // starts each step at x 35.
        int[] row = {41, 36, 26, 11};
        assertFalse(Arrays.equals(region(animated, "typing.png", row), region(animated, "typed.png", row)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", row), region(animated, "deleted.png", row)));
        assertArrayEquals(region(plain, "typed.png", row), region(animated, "typed.png", row));
        assertArrayEquals(region(plain, "deleted.png", row), region(animated, "deleted.png", row));
        assertEquals(List.of(0, 1), List.of(sounds(out, "key home"), sounds(out, "key delete")));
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
        Path animated = dir.resolve("animated");
        Path plain = dir.resolve("plain");
        String out = HostRun.start(animated, SLOW, "scholar", script).output();
        HostRun.start(plain, NATIVE, "scholar", script);
        // The left page's first line at (88, 36), above the "_" caret: "One", then right of the
        // caret bar at x 100 that Backspace moves from.
        int[] line = {88, 35, 18, 8};
        int[] afterCaret = {101, 35, 10, 8};
        assertFalse(Arrays.equals(region(animated, "typing.png", line), region(animated, "typed.png", line)));
        assertFalse(Arrays.equals(region(animated, "deleting.png", afterCaret),
                region(animated, "deleted.png", afterCaret)));
        assertArrayEquals(region(plain, "typed.png", line), region(animated, "typed.png", line));
        assertArrayEquals(region(plain, "deleted.png", afterCaret), region(animated, "deleted.png", afterCaret));
        assertArrayEquals(region(plain, "turned.png", line), region(animated, "turned.png", line));
        assertEquals(List.of(0, 1), List.of(sounds(out, "key left"), sounds(out, "key backspace")));
    }

    /** Sounds printed while the first script command starting with command ran. */
    private static int sounds(String output, String command) {
        int count = 0;
        for (String line : output.lines().toList()) {
            if (line.startsWith("[script] " + command)) return count;
            if (line.startsWith("[script] ")) count = 0;
            else if (line.startsWith("[sound] play ")) count++;
        }
        throw new AssertionError("no command " + command);
    }
}
