package dev.typinganimation.core;

/** The kinds of text field the mod can animate, each with its own toggle in {@link TypingConfig}. */
public enum FieldKind {
    /** The chat screen's input box. */
    CHAT,
    /** Every other single-line edit box. */
    OTHER,
    /** Multi-line boxes such as book pages. */
    MULTILINE,
    /** The four lines of a standing or hanging sign. */
    SIGN;

    /**
     * True when the mod is enabled and the kind's toggle is on. A null kind or config gives false,
     * so an unknown widget never animates or plays a sound.
     */
    public static boolean isAnimated(FieldKind kind, TypingConfig cfg) {
        if (kind == null || cfg == null || !cfg.enabled) {
            return false;
        }
        return switch (kind) {
            case CHAT -> cfg.animateChat;
            case OTHER -> cfg.animateOtherFields;
            case MULTILINE -> cfg.animateMultiline;
            case SIGN -> cfg.animateSigns;
        };
    }
}
