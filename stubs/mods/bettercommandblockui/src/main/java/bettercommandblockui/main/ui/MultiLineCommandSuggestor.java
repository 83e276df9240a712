// Stand-in for Better Command Block UI's command suggestor, for Typing Animation's build and tests.
package bettercommandblockui.main.ui;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Keeps the parse of the command being edited and colours the command for its field: the command
 * name, then each argument in turn of five colours, and in red what that parse could not read.
 */
public class MultiLineCommandSuggestor {
    private static final int COMMAND_COLOR = 0xFFE0E0E0;
    private static final int[] ARGUMENT_COLORS = {0xFF55FFFF, 0xFFFFFF55, 0xFF55FF55, 0xFFFF55FF, 0xFFFFAA00};
    private static final int ERROR_COLOR = 0xFFFF5555;

    /** The command's parse, kept as the game's command suggestions keep it; this stand-in makes none itself. */
    private ParseResults<?> currentParse;

    /**
     * The parameters are those of the game's command suggestions; this stand-in shows no suggestion
     * list, so it keeps none of them.
     */
    public MultiLineCommandSuggestor(Minecraft minecraft, Screen screen, EditBox input, Font font,
            boolean commandsOnly, boolean onlyShowIfCursorPastError, int lineStartOffset, int suggestionLineLimit,
            boolean anchorToBottom, int fillColor) {
    }

    /**
     * Colour runs {start, argb} in order, the first at 0 (none for an empty command). Arguments are
     * split at spaces outside brackets and quotes; the error run starts where the parse of this very
     * text stopped.
     */
    List<int[]> colours(String command) {
        List<int[]> runs = new ArrayList<>();
        StringReader reader = currentParse == null ? null : currentParse.getReader();
        int error = reader != null && reader.getString().equals(command) && reader.canRead()
                ? reader.getCursor() : command.length();
        int argument = -1;
        boolean startsArgument = true;
        for (int i = 0; i < error; i++) {
            if (command.charAt(i) == ' ' && !runs.isEmpty() && Arrays.equals(scan(command, i), new int[2])) {
                startsArgument = true;
                continue;
            }
            if (startsArgument) {
                // Leading spaces open the first run, so the runs always cover the text from 0.
                runs.add(new int[] {i, argument < 0 ? COMMAND_COLOR
                        : ARGUMENT_COLORS[argument % ARGUMENT_COLORS.length]});
                argument++;
                startsArgument = false;
            }
        }
        if (error < command.length()) runs.add(new int[] {error, ERROR_COLOR});
        return runs;
    }

    /** {brackets still open, the quote char still open or 0} before index; brackets inside quotes do not count. */
    static int[] scan(String text, int index) {
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < index; i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if ("[{(".indexOf(c) >= 0) {
                depth++;
            } else if ("]})".indexOf(c) >= 0 && depth > 0) {
                depth--;
            }
        }
        return new int[] {depth, quote};
    }
}
