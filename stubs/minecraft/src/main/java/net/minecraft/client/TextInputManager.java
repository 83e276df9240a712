// Stand-in for the game's text input switch (SDL text input on/off), for Typing Animation's build and tests.
package net.minecraft.client;

/** Tracks whether the platform delivers typed characters; screens with text fields turn it on. */
public class TextInputManager {
    private boolean active;

    public void startTextInput() {
        active = true;
    }

    public void stopTextInput() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
