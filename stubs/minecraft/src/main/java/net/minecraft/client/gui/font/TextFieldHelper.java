// Stand-in for Minecraft's TextFieldHelper (cursor and editing for text kept elsewhere, e.g. a sign line), for Typing Animation's build and tests.
package net.minecraft.client.gui.font;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.util.Util;

public class TextFieldHelper {
    private final Supplier<String> getMessage;
    private final Consumer<String> setMessage;
    /** Rejects edits whose result does not fit, e.g. a sign line wider than the sign. */
    private final Predicate<String> validator;
    private int cursorPos;
    /** The other end of the selection; equal to cursorPos when nothing is selected. */
    private int selectionPos;

    public TextFieldHelper(Supplier<String> getMessage, Consumer<String> setMessage, Predicate<String> validator) {
        this.getMessage = getMessage;
        this.setMessage = setMessage;
        this.validator = validator;
    }

    public int getCursorPos() {
        return cursorPos;
    }

    public int getSelectionPos() {
        return selectionPos;
    }

    public void setCursorToEnd() {
        cursorPos = getMessage.get().length();
        selectionPos = cursorPos;
    }

    /** True for any printable character, even when the validator refused the result. */
    public boolean charTyped(CharacterEvent event) {
        if (!event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** Left/Right (shift selects), Home/End, Backspace/Delete; other keys are left to the caller. */
    public boolean keyPressed(KeyEvent event) {
        String message = getMessage.get();
        clamp(message.length());
        boolean shift = event.hasShiftDown();
        switch (event.key()) {
            case 80 -> moveTo(Util.offsetByCodepoints(message, cursorPos, -1), shift);
            case 79 -> moveTo(Util.offsetByCodepoints(message, cursorPos, 1), shift);
            case 74 -> moveTo(0, shift);
            case 77 -> moveTo(message.length(), shift);
            case 42, 76 -> {
                // Without a selection, the code point before (Backspace) or after (Delete) is selected and replaced.
                if (cursorPos == selectionPos) selectionPos = Util.offsetByCodepoints(message, cursorPos, event.key() == 42 ? -1 : 1);
                insertText("");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Replaces the selection when the validator accepts the result. */
    private void insertText(String text) {
        String message = getMessage.get();
        clamp(message.length());
        int start = Math.min(cursorPos, selectionPos);
        int end = Math.max(cursorPos, selectionPos);
        String updated = message.substring(0, start) + text + message.substring(end);
        if (!validator.test(updated)) {
            selectionPos = cursorPos;
            return;
        }
        setMessage.accept(updated);
        cursorPos = start + text.length();
        selectionPos = cursorPos;
    }

    private void moveTo(int position, boolean extendSelection) {
        cursorPos = position;
        if (!extendSelection) selectionPos = cursorPos;
    }

    /** The message may have been replaced from outside since the last edit. */
    private void clamp(int length) {
        cursorPos = Math.min(cursorPos, length);
        selectionPos = Math.min(selectionPos, length);
    }
}
