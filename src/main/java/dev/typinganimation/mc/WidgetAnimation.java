package dev.typinganimation.mc;

import dev.typinganimation.core.CursorBlinkState;
import dev.typinganimation.core.FieldAnimationState;
import dev.typinganimation.core.FieldKind;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Animation state of one text widget (or one sign line): its text effects, its caret glide and
 * what TypingRenderer decided for the current frame.
 */
public final class WidgetAnimation {
    public final FieldAnimationState state = new FieldAnimationState();
    /** The widget's own caret, kept apart from the text so a caret snap leaves the text alone. */
    final FieldAnimationState caret = new FieldAnimationState();
    final CursorBlinkState cursorBlink = new CursorBlinkState();
    /** Not final: an edit box learns whether it is the chat input only once it sits in a screen. */
    public FieldKind kind;
    /** Set by TypingRenderer.beginMultiline: whether the renderer takes part in this frame. */
    public boolean frameActive;
    /** Set by TypingRenderer.beginMultiline: nothing animates, so the game draws the text. */
    public boolean idle = true;
    /** A preview field animates whatever the per-kind toggles say, as long as the mod is on. */
    public boolean forceAnimate;
    /** The text synced at the last frame, which segment calls are matched against; null after a reset. */
    public String lastValue;
    /** False after a reset: the next caret target is taken without a glide. */
    public boolean caretTargetValid;
    /** This frame's caret glide offset from its target. */
    public float caretDx;
    public float caretDy;
    /** Latched by TypingRenderer.fail; the widget is then drawn by the game for good. */
    public boolean failed;
    public int clipX0;
    public int clipY0;
    public int clipX1;
    public int clipY1;
    /** No clip until setClip, so callers that never clip (signs) draw unclipped. */
    boolean clipped;
    /** The graphics of the running frame, dropped at end so it is never held past the frame. */
    GuiGraphicsExtractor graphics;
    /** The frame's origin, shared by the text and the caret so both move with the widget. */
    float originX;
    float originY;
    private int activeFrames;
    private boolean lastFrameIdle = true;

    public WidgetAnimation(FieldKind kind) {
        this.kind = kind;
    }

    /** Forgets text, ghosts and caret at once; the next frame adopts the current text silently. */
    public void resetAll() {
        state.reset();
        caret.reset();
        cursorBlink.reset();
        lastValue = null;
        caretTargetValid = false;
        caretDx = 0f;
        caretDy = 0f;
    }

    /** Scissor rectangle in screen coordinates around the renderer's own glyphs and ghosts. */
    public void setClip(int x0, int y0, int x1, int y1) {
        clipX0 = x0;
        clipY0 = y0;
        clipX1 = x1;
        clipY1 = y1;
        clipped = true;
    }

    /** Frames in which the renderer took part, idle ones included. */
    public int activeFrames() {
        return activeFrames;
    }

    public boolean lastFrameIdle() {
        return lastFrameIdle;
    }

    public boolean hasFailed() {
        return failed;
    }

    void countFrame() {
        activeFrames++;
    }

    /** An inactive frame counts as idle, whatever idle was left at by an earlier frame. */
    void finishFrame() {
        lastFrameIdle = !frameActive || idle;
        frameActive = false;
        graphics = null;
    }
}
