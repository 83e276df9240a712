/*
 * Holds the mod id, its display name and a shared logger named after the id; the private
 * constructor prevents instances.
 */
package dev.typinganimation.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TypingAnimationMod {
    public static final String MOD_ID = "typinganimation";
    public static final String MOD_NAME = "Typing Animation";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private TypingAnimationMod() {
    }
}
