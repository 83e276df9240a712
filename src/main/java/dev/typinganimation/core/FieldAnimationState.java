package dev.typinganimation.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The typing animation of one field (or of one caret). Per frame: {@link #beginFrame}, then
 * {@link #sync}, then {@link #caretX}/{@link #caretY} and, while drawing, {@link #layoutChar} and
 * {@link #appearTransform} per glyph and {@link #ghostTransform} per ghost, then {@link #endFrame}.
 * <p>
 * Time comes only from {@code beginFrame}'s {@code now}. Positions given to layoutChar and the
 * caret are remembered relative to the frame's origin, so a widget that moves carries its glyphs,
 * ghosts and caret along without a glide. Durations, styles and easing are read from the config
 * on every call, so a changed setting shows at once.
 */
public final class FieldAnimationState {
    private static final long NONE = Long.MIN_VALUE;
    /** Glyphs SCRAMBLE shows before the real one. */
    private static final String SCRAMBLE_GLYPHS = "#$%&*+<=>?@0123456789ABCDEFGHJKLMNPRSTUVXYZ";

    /** One entry per UTF-16 char of the synced text; a ghost keeps the entry of its deleted char. */
    private static final class Glyph {
        int ch;
        Object style;
        int color;
        float advance;
        /** Last layout target relative to the origin; valid once laid. */
        float x;
        float y;
        boolean laid;
        /** Start of the appear effect, or of the removal for a ghost; NONE when there is none. */
        long start = NONE;
        long glideStart = NONE;
        float glideFrom;
        /** Varies SCATTER's direction from ghost to ghost. */
        int seed;
    }

    private final List<Glyph> glyphs = new ArrayList<>();
    private final List<Glyph> ghosts = new ArrayList<>();
    /** Null until the first sync after construction or reset, which adopts silently. */
    private String text;
    /** The config of the last sync, for layoutChar and endFrame, which get none. */
    private TypingConfig cfg;
    private long now;
    private float originX;
    private float originY;
    private double scroll;
    private boolean framed;
    private boolean scrolled;
    /** Set by an inactive sync: the caret jumps to its target this frame. */
    private boolean snapCaret;
    private final Caret horizontal = new Caret();
    private final Caret vertical = new Caret();

    /**
     * Starts a frame at time {@code now} with the widget's origin. A changed {@code scroll} (in
     * any unit, as long as one caller keeps to one) moves glyphs to their new places without a
     * reflow glide this frame.
     */
    public void beginFrame(long now, float originX, float originY, double scroll) {
        this.now = now;
        this.originX = originX;
        this.originY = originY;
        scrolled = framed && scroll != this.scroll;
        this.scroll = scroll;
        framed = true;
        snapCaret = false;
    }

    /**
     * Adopts {@code value}. Inserted chars get an appear effect each, starting {@code staggerMs}
     * after the previous code point of the run but never more than {@code maxStaggerMs} after the
     * first; deleted chars that were laid out become ghosts for {@code removeDurationMs}. The
     * first sync after construction or reset, and any sync with {@code active} false, adopt the
     * text with no effect; an inactive sync that changes the text also drops running effects and
     * ghosts, and an inactive sync makes the caret jump this frame.
     */
    public void sync(String value, boolean active, TypingConfig cfg) {
        String next = value == null ? "" : value;
        this.cfg = cfg;
        if (!active) {
            snapCaret = true;
        }
        if (next.equals(text)) {
            return;
        }
        if (text == null || !active) {
            glyphs.clear();
            ghosts.clear();
            for (int i = 0; i < next.length(); i++) {
                glyphs.add(new Glyph());
            }
            text = next;
            return;
        }
        int prefix = 0;
        int oldEnd = text.length();
        int newEnd = next.length();
        while (prefix < oldEnd && prefix < newEnd && text.charAt(prefix) == next.charAt(prefix)) {
            prefix++;
        }
        // The suffix scan stops at the prefix, so no char counts twice.
        while (oldEnd > prefix && newEnd > prefix && text.charAt(oldEnd - 1) == next.charAt(newEnd - 1)) {
            oldEnd--;
            newEnd--;
        }
        List<Glyph> removed = glyphs.subList(prefix, oldEnd);
        if (cfg.removeStyle != RemoveStyle.NONE && cfg.removeDurationMs > 0) {
            for (int i = 0; i < removed.size(); i++) {
                Glyph ghost = removed.get(i);
                // A ghost is drawn where its char last stood, so a char never laid out (or a
                // space) leaves none.
                if (ghost.laid && ghost.ch != ' ' && !Character.isLowSurrogate(text.charAt(prefix + i))) {
                    ghost.start = now;
                    ghost.glideStart = NONE;
                    ghost.seed = prefix + i + ghosts.size() * 7;
                    ghosts.add(ghost);
                }
            }
        }
        removed.clear();
        List<Glyph> inserted = new ArrayList<>(newEnd - prefix);
        boolean animate = cfg.appearStyle != AppearStyle.NONE && cfg.durationMs > 0;
        int order = 0;
        for (int i = prefix; i < newEnd; i++) {
            Glyph glyph = new Glyph();
            if (animate) {
                // The low half of a surrogate pair shares its high half's start.
                if (!Character.isLowSurrogate(next.charAt(i)) || i == prefix) {
                    order++;
                }
                long delay = Math.min((long) (order - 1) * Math.max(0, cfg.staggerMs),
                        Math.max(0, cfg.maxStaggerMs));
                glyph.start = now + delay;
            }
            inserted.add(glyph);
        }
        glyphs.addAll(prefix, inserted);
        text = next;
    }

    /** Target x of the caret, or its gliding position; see {@link #caretY}. */
    public float caretX(int target, TypingConfig cfg) {
        return horizontal.position(target, originX, cfg);
    }

    /**
     * The caret glides to a new target over {@code cursorGlideMs} with the configured easing. It
     * sits exactly on the target when {@code smoothCursor} is off, on the first call after
     * construction or reset, and in a frame whose sync was inactive.
     */
    public float caretY(int target, TypingConfig cfg) {
        return vertical.position(target, originY, cfg);
    }

    /**
     * Records where the char at {@code index} (a UTF-16 index into the synced text) is laid out
     * this frame, and its look for a later ghost, and returns the x to draw it at. When it moved
     * along its line since the last frame and {@code smoothReflow} is on, it glides there over
     * {@code glideMs}; a move to another line, or in a frame whose scroll changed, is immediate.
     * Style is the renderer's own style object, kept only for ghosts.
     */
    public float layoutChar(int index, float x, int y, float advance, int ch, Object style, int color) {
        if (index < 0 || index >= glyphs.size()) {
            return x;
        }
        Glyph glyph = glyphs.get(index);
        float targetX = x - originX;
        float targetY = y - originY;
        if (!glyph.laid || scrolled || glyph.y != targetY || cfg == null || !cfg.smoothReflow
                || cfg.glideMs <= 0) {
            glyph.glideStart = NONE;
        } else if (Math.abs(glyph.x - targetX) > 0.01F) {
            // A glide already under way restarts from where the glyph is shown now.
            glyph.glideFrom = shownX(glyph);
            glyph.glideStart = now;
        }
        glyph.x = targetX;
        glyph.y = targetY;
        glyph.laid = true;
        glyph.ch = ch;
        glyph.style = style;
        glyph.color = color;
        glyph.advance = advance;
        return shownX(glyph) + originX;
    }

    /**
     * Fills {@code out} with the appear effect of the char at {@code index}, or with the identity,
     * which it always overwrites. Returns true only while the char is still appearing (including
     * the wait of its stagger, when it shows the effect's first state).
     */
    public boolean appearTransform(int index, TypingConfig cfg, CharTransform out) {
        out.reset();
        if (index < 0 || index >= glyphs.size()) {
            return false;
        }
        Glyph glyph = glyphs.get(index);
        float progress = appearProgress(glyph, cfg);
        if (progress < 0F) {
            return false;
        }
        AppearStyle style = cfg.appearStyle;
        float t = Easing.resolve(cfg.easing, style.natural).apply(progress);
        float k = 1F - t;
        float amount = cfg.intensity;
        float distance = 6F * amount;
        float fade = clamp01(t);
        switch (style) {
            case FADE -> out.alpha = fade;
            case SLIDE_UP -> {
                out.dy = distance * k;
                out.alpha = fade;
            }
            case SLIDE_DOWN -> {
                out.dy = -distance * k;
                out.alpha = fade;
            }
            case SLIDE_RIGHT -> {
                out.dx = -distance * k;
                out.alpha = fade;
            }
            case POP -> {
                float from = Math.max(0F, 1F - 0.8F * amount);
                out.scaleX = out.scaleY = from + (1F - from) * t;
                out.alpha = clamp01(progress * 4F);
            }
            case WAVE -> {
                out.dy = (float) (-distance * Math.sin(2 * Math.PI * t)) * k;
                out.alpha = clamp01(t * 2F);
            }
            case SCRAMBLE -> {
                // A new random glyph every 45 ms until 65 % of the way, then the real one.
                if (progress < 0.65F) {
                    int hash = mix(index * 31 + (int) Math.floorDiv(now, 45L));
                    out.codePoint = SCRAMBLE_GLYPHS.charAt(Math.floorMod(hash, SCRAMBLE_GLYPHS.length()));
                }
                out.alpha = clamp01(progress * 3F);
            }
            case GROW -> {
                float from = Math.max(0F, 1F - amount);
                out.scaleX = out.scaleY = from + (1F - from) * t;
                out.alpha = fade;
            }
            case FLIP -> out.scaleY = (float) Math.cos(Math.min(1F, amount) * k * Math.PI / 2);
            case SWING -> {
                out.rotation = (float) (0.6 * amount * k * Math.cos(2 * Math.PI * t));
                out.alpha = fade;
            }
            case SPIRAL -> {
                double angle = k * 2 * Math.PI;
                out.dx = (float) (distance * k * Math.cos(angle));
                out.dy = (float) (distance * k * Math.sin(angle));
                out.rotation = (float) (-Math.PI * amount * k);
                out.scaleX = out.scaleY = 0.4F + 0.6F * t;
                out.alpha = fade;
            }
            case DROP -> {
                out.dy = -1.5F * distance * k;
                out.alpha = clamp01(progress * 4F);
            }
            case ZOOM_OUT -> {
                out.scaleX = out.scaleY = 1F + 1.5F * amount * k;
                out.alpha = fade;
            }
            default -> {
            }
        }
        return true;
    }

    /** Ghosts of deleted chars still leaving; read by index below 0 .. ghostCount() - 1. */
    public int ghostCount() {
        return ghosts.size();
    }

    /** Where ghost {@code i} stands, in the space layoutChar was given. */
    public float ghostX(int i) {
        return ghosts.get(i).x + originX;
    }

    public int ghostY(int i) {
        return Math.round(ghosts.get(i).y + originY);
    }

    /** The char (as given to layoutChar) of ghost {@code i}. */
    public int ghostChar(int i) {
        return ghosts.get(i).ch;
    }

    public Object ghostStyle(int i) {
        return ghosts.get(i).style;
    }

    public int ghostColor(int i) {
        return ghosts.get(i).color;
    }

    public float ghostAdvance(int i) {
        return ghosts.get(i).advance;
    }

    /**
     * Fills {@code out} with the removal effect of ghost {@code i}; returns false (and a fully
     * transparent transform) once it has finished, so it is not drawn.
     */
    public boolean ghostTransform(int i, TypingConfig cfg, CharTransform out) {
        out.reset();
        float progress = removeProgress(ghosts.get(i), cfg);
        if (progress < 0F) {
            out.alpha = 0F;
            return false;
        }
        RemoveStyle style = cfg.removeStyle;
        float t = Easing.resolve(cfg.easing, style.natural).apply(progress);
        float amount = cfg.removeIntensity;
        float distance = 6F * amount;
        out.alpha = clamp01(1F - t);
        switch (style) {
            case SHRINK -> out.scaleX = out.scaleY = Math.max(0F, 1F - t * Math.min(1F, amount));
            case SCATTER -> {
                int hash = mix(ghosts.get(i).seed);
                double angle = hash / (double) Integer.MAX_VALUE * 2 * Math.PI;
                out.dx = (float) (Math.cos(angle) * 2 * distance * t);
                out.dy = (float) (Math.sin(angle) * 2 * distance * t);
                out.rotation = 1.5F * amount * t * ((hash & 1) == 0 ? 1F : -1F);
            }
            // Distance grows with the square of time, as in free fall.
            case FALL -> {
                out.dy = 2F * distance * t * t;
                out.rotation = 0.4F * amount * t;
            }
            case SLIDE_LEFT -> out.dx = -distance * t;
            case FLY_UP -> out.dy = -1.5F * distance * t;
            case SQUASH -> {
                out.scaleY = Math.max(0F, 1F - t);
                out.scaleX = 1F + 0.5F * amount * t;
            }
            case SPIRAL -> {
                double angle = t * 2 * Math.PI;
                out.dx = (float) (distance * t * Math.cos(angle));
                out.dy = (float) (distance * t * Math.sin(angle));
                out.rotation = (float) (Math.PI * amount * t);
                out.scaleX = out.scaleY = 1F - 0.6F * t;
            }
            default -> {
            }
        }
        return true;
    }

    /** True when no char is appearing, gliding or leaving as a ghost; the caret does not count. */
    public boolean isIdle(TypingConfig cfg) {
        for (Glyph ghost : ghosts) {
            if (removeProgress(ghost, cfg) >= 0F) {
                return false;
            }
        }
        for (Glyph glyph : glyphs) {
            if (appearProgress(glyph, cfg) >= 0F || gliding(glyph, cfg)) {
                return false;
            }
        }
        return true;
    }

    /** Forgets text, effects, ghosts and caret at once; the next sync adopts silently. */
    public void reset() {
        text = null;
        glyphs.clear();
        ghosts.clear();
        horizontal.known = false;
        vertical.known = false;
    }

    /** Drops finished effects and ghosts, judged by the config of the last sync. */
    public void endFrame() {
        if (cfg == null) {
            return;
        }
        ghosts.removeIf(ghost -> removeProgress(ghost, cfg) < 0F);
        for (Glyph glyph : glyphs) {
            if (appearProgress(glyph, cfg) < 0F) {
                glyph.start = NONE;
            }
            if (!gliding(glyph, cfg)) {
                glyph.glideStart = NONE;
            }
        }
    }

    /** Linear progress 0..1 (0 while waiting for its stagger), or -1 when not appearing. */
    private float appearProgress(Glyph glyph, TypingConfig cfg) {
        if (glyph.start == NONE || cfg.appearStyle == null || cfg.appearStyle == AppearStyle.NONE
                || cfg.durationMs <= 0 || now - glyph.start >= cfg.durationMs) {
            return -1F;
        }
        return Math.max(0F, (now - glyph.start) / (float) cfg.durationMs);
    }

    private float removeProgress(Glyph ghost, TypingConfig cfg) {
        if (cfg.removeStyle == null || cfg.removeStyle == RemoveStyle.NONE
                || cfg.removeDurationMs <= 0 || now - ghost.start >= cfg.removeDurationMs) {
            return -1F;
        }
        return Math.max(0F, (now - ghost.start) / (float) cfg.removeDurationMs);
    }

    private boolean gliding(Glyph glyph, TypingConfig cfg) {
        return glyph.glideStart != NONE && cfg.smoothReflow && now - glyph.glideStart < cfg.glideMs;
    }

    private float shownX(Glyph glyph) {
        if (cfg == null || !gliding(glyph, cfg)) {
            return glyph.x;
        }
        float t = Easing.resolve(cfg.easing, Easing.CUBIC_OUT)
                .apply((now - glyph.glideStart) / (float) cfg.glideMs);
        return glyph.glideFrom + (glyph.x - glyph.glideFrom) * t;
    }

    private static float clamp01(float value) {
        return Math.max(0F, Math.min(1F, value));
    }

    /** A cheap integer hash, so effects vary per char without a random source. */
    private static int mix(int value) {
        int h = value * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        return (h ^ (h >>> 13)) & Integer.MAX_VALUE;
    }

    /** One axis of the caret, relative to the origin. */
    private final class Caret {
        boolean known;
        float from;
        float to;
        long start;

        /** Returns exactly {@code target} whenever the caret is on it. */
        float position(int target, float origin, TypingConfig cfg) {
            float relative = target - origin;
            if (!known || snapCaret || !cfg.smoothCursor || cfg.cursorGlideMs <= 0) {
                known = true;
                from = to = relative;
                start = NONE;
            } else if (relative != to) {
                // A new target while gliding starts from where the caret is shown now.
                from = shown(cfg);
                to = relative;
                start = now;
            }
            float shown = shown(cfg);
            return shown == relative ? target : shown + origin;
        }

        private float shown(TypingConfig cfg) {
            if (start == NONE || now - start >= cfg.cursorGlideMs) {
                return to;
            }
            float t = Easing.resolve(cfg.easing, Easing.CUBIC_OUT)
                    .apply((now - start) / (float) cfg.cursorGlideMs);
            return from + (to - from) * t;
        }
    }
}
