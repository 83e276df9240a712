package dev.typinganimation.mc;

/**
 * Added to the command editor through an optional mixin to expose its
 * animation state.
 */
public interface CommandBlockOverhaulStateHolder {
    /**
     * Prefixed name avoids clashing with the editor's own members.
     */
    CommandBlockOverhaulAnimation typinganimation$commandBlockAnimation();
}
