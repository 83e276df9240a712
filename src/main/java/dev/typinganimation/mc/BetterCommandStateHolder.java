/*
 * Gives access to the Better Command animation attached to an edit box.
 */
package dev.typinganimation.mc;

public interface BetterCommandStateHolder {
    BetterCommandAnimation typinganimation$betterCommandAnimation();
}
