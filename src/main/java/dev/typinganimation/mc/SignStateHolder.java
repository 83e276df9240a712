/*
 * Exposes a sign's animation, per-line message text and current line index.
 */
package dev.typinganimation.mc;

public interface SignStateHolder {
    SignAnimation typinganimation$signAnimation();
    String typinganimation$signMessage(int line);
    int typinganimation$signLine();
}
