// Stand-in for Minecraft's KeyEvent (key = SDL scancode), for Typing Animation's build and tests.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
    /** Return or keypad Enter. */
    public boolean isConfirmation() {
        return key == 40 || key == 88;
    }

    /** Tab. */
    public boolean isCycleFocus() {
        return key == 43;
    }
}
