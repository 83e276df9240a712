package dev.typinganimation.mc;

/** Implemented on Scholar text boxes by the optional mixin to expose their animation state. */
public interface ScholarStateHolder {
    /**
     * Returns this box's own state. The probe checks that two pages never share it.
     */
    ScholarAnimation typinganimation$scholarAnimation();
}
