/*
 * Runs a frame-paced self-test of the typing animation inside the CommandBlockUIOverhaul command
 * editor, comparing animation counters, sound counts and screenshot pixels against expected
 * results. prepare() must run first: it saves the current screen, config and per-character flag,
 * applies a fixed test config, and opens a screen holding two editor instances built by
 * reflection. tick() is then called repeatedly; it waits for rendered frames and then runs one
 * numbered stage per call, returning true after the last one. cleanup() or abort() puts the saved
 * state back. Every check goes through require, so any failure surfaces as an AssertionError.
 */
package dev.typinganimation.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.CommandBlockOverhaulAccess;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Runtime compatibility self-test for the CommandBlockUIOverhaul command editor. */
public final class CommandBlockOverhaulCompatibilityProbe {
    private static Minecraft client;
    /**
     * This field and the next two hold the state saved by prepare and put back by cleanup; a
     * non-null previousConfig also marks a run as in progress.
     */
    private static Screen previousScreen;
    private static TypingConfig previousConfig;
    private static boolean previousPerChar;
    private static ProbeScreen screen;
    private static Class<?> editorClass;
    /**
     * Index of the next stage tick will run; it advances by one each time a stage's checks pass.
     */
    private static int stage;
    /**
     * Frame count the probe screen must reach before the next stage runs, so that edits made in
     * one stage have rendered before the following stage checks them.
     */
    private static long nextFrame;
    /**
     * The marks here and below are counter snapshots taken in one stage and compared against fresh
     * readings in a later stage.
     */
    private static long animationMark;
    private static long glyphMark;
    private static long caretMark;
    private static long verticalMark;
    private static long ghostMark;
    private static long soundMark;
    /**
     * Screenshot taken while effects are enabled, compared against a capture taken after effects
     * are disabled.
     */
    private static int[] renderedPixels;
    /**
     * Expected value of the second editor, checked on every tick to prove that edits to the first
     * editor never reach it.
     */
    private static String otherValue;

    private CommandBlockOverhaulCompatibilityProbe() {}

    /**
     * Looks up the editor's class file as a resource, so this returns false when
     * CommandBlockUIOverhaul is not installed.
     */
    public static boolean available() {
        return CommandBlockOverhaulCompatibilityProbe.class.getClassLoader().getResource(
                "me.cyanhana.commandblockuioverhaul.ui.ModMultiLineEditBox".replace('.', '/') + ".class") != null;
    }

    public static void prepare() throws Exception {
        // A non-null previousConfig means an earlier run was never cleaned up, so a second run is
        // refused.
        require(available() && previousConfig == null, "CommandBlockUIOverhaul fixture cannot start");
        client = Minecraft.getInstance();
        previousScreen = client.screen;
        previousConfig = ConfigManager.get().copy();
        previousPerChar = TypingRenderer.forcePerChar;
        // The live config object is changed in place, so the renderer sees these settings on the
        // next frame.
        TypingConfig cfg = ConfigManager.get();
        cfg.copyFrom(TypingConfig.defaults());
        cfg.enabled = true;
        cfg.animateMultiline = true;
        cfg.onlyWhenFocused = true;
        cfg.appearStyle = AppearStyle.POP;
        cfg.removeStyle = RemoveStyle.FALL;
        cfg.durationMs = 1_000;
        cfg.removeDurationMs = 1_000;
        cfg.cursorGlideMs = 300;
        cfg.smoothCursor = true;
        cfg.typingSounds = true;
        cfg.soundVolume = 0.1f;
        cfg.cursorKeepVisibleWhileTyping = true;
        editorClass = Class.forName("me.cyanhana.commandblockuioverhaul.ui.ModMultiLineEditBox");
        screen = new ProbeScreen();
        client.setScreen(screen);
        stage = 0;
        // Stage 0 waits for three rendered frames, which it then requires from both editors'
        // render hooks.
        nextFrame = 3;
        // Counters start at zero so that stage 0 can require that no sound was played on opening.
        TypingSounds.resetTestCounters();
        otherValue = screen.other.getValue();
    }

    public static boolean tick() throws Exception {
        require(previousConfig != null && client.screen == screen, "CommandBlockUIOverhaul fixture screen changed");
        // Too few frames since the last stage means nothing is checked yet.
        if (screen.frames < nextFrame) return false;

        CommandBlockOverhaulAnimation boxAnimation = animation(screen.box);
        require(!boxAnimation.failed() && !animation(screen.other).failed(),
                "CommandBlockUIOverhaul adapter fell back");
        require(otherValue.equals(screen.other.getValue()), "Editing one command changed the independent editor");

        switch (stage++) {
            case 0 -> {
                require(boxAnimation.frames >= 3 && animation(screen.other).frames >= 3,
                        "Command editor render hooks did not run");
                require(boxAnimation.state().isIdle(ConfigManager.get()) && TypingSounds.playedCount == 0,
                        "Opening command text animated or made sound");
                // Reads the editor's private wrapped-line list; more than one entry proves the
                // caret moves in later stages can cross rows.
                require(((List<?>) CommandBlockOverhaulAccess.field(screen.box, "lines")).size() > 1,
                        "Command fixture did not wrap");
                animationMark = boxAnimation.animatedFrames;
                glyphMark = glyphs();
                require(screen.box.charTyped('!', 0), "Command editor rejected typing");
                // The sound count is checked on the same call, so the sound must be played
                // synchronously when the character is accepted.
                require(TypingSounds.playedCount == 1, "Accepted command typing must produce one sound");
            }
            case 1 -> {
                require(boxAnimation.animatedFrames > animationMark && glyphs() > glyphMark,
                        "Formatted command glyphs did not animate");
                require(animation(screen.other).state().isIdle(ConfigManager.get()),
                        "Typing animated an independent editor");
                caretMark = boxAnimation.caretGlides;
                soundMark = TypingSounds.playedCount;
                // Left arrow
                screen.box.keyPressed(263, 0, 0);
            }
            case 2 -> {
                require(boxAnimation.caretGlides > caretMark && TypingSounds.playedCount == soundMark,
                        "Command caret did not glide silently");
                verticalMark = boxAnimation.verticalCaretGlides;
                // Collapsing the selection at index 1 moves the caret from near the end of the
                // wrapped text to the first row, which stage 3 expects to register as a vertical
                // glide.
                screen.box.setCursorPosition(1);
                screen.box.setHighlightPos(1);
            }
            case 3 -> {
                require(boxAnimation.verticalCaretGlides > verticalMark,
                        "Command caret did not glide across wrapped rows");
                require(TypingSounds.playedCount == soundMark, "Moving the command caret made sound");
                ghostMark = boxAnimation.ghostFrames;
                // Backspace
                screen.box.keyPressed(259, 0, 0);
                require(TypingSounds.playedCount == soundMark + 1, "Accepted command deletion must produce one sound");
            }
            case 4 -> {
                require(boxAnimation.ghostFrames > ghostMark && boxAnimation.state().ghostCount() > 0,
                        "Command deletion did not render removal effects");
                soundMark = TypingSounds.playedCount;
                // The emoji is a surrogate pair, which checks that multi-unit input survives and
                // that a bulk insert plays only one sound.
                screen.box.insertText("Paste 😃 ");
                require(screen.box.getValue().contains("Paste 😃 "), "Command paste/Unicode contents changed");
                require(TypingSounds.playedCount == soundMark + 1, "Bulk command input must produce one sound");
            }
            case 5 -> {
                glyphMark = glyphs();
                soundMark = TypingSounds.playedCount;
                // Frames, not animated frames, are recorded here: stage 6 requires that disabled
                // multiline input stops the hook from counting frames at all.
                animationMark = boxAnimation.frames;
                ConfigManager.get().animateMultiline = false;
                require(screen.box.charTyped('X', 0), "Disabling effects changed command input");
            }
            case 6 -> {
                require(boxAnimation.frames == animationMark && glyphs() == glyphMark
                                && TypingSounds.playedCount == soundMark,
                        "Disabled multiline command input still animated or made sound");
                ConfigManager.get().animateMultiline = true;
                require(screen.box.charTyped('Y', 0), "Command edit before assignment was rejected");
                require(TypingSounds.playedCount == soundMark + 1,
                        "Accepted pending command edit did not make one sound");
                soundMark = TypingSounds.playedCount;
                // The pending 'Y' edit is replaced before it renders; stage 7 requires that the
                // assignment discards it instead of replaying it.
                screen.box.setValue("Replacement command");
            }
            case 7 -> {
                require(boxAnimation.state().isIdle(ConfigManager.get()) && boxAnimation.state().ghostCount() == 0,
                        "Replacing/re-enabling command contents replayed edits");
                require(TypingSounds.playedCount == soundMark, "Programmatic command assignment made sound");
                screen.box.setEditable(false);
                String before = screen.box.getValue();
                require(!screen.box.charTyped('?', 0) && before.equals(screen.box.getValue()),
                        "Read-only command field accepted input");
                require(TypingSounds.playedCount == soundMark, "Rejected command input made sound");
                screen.box.setEditable(true);
                // Anchoring the selection at 0 against the current cursor is expected by stage 8
                // to select the whole value.
                screen.box.setHighlightPos(0);
            }
            case 8 -> {
                require(screen.box.getHighlighted().equals(screen.box.getValue())
                                && CommandBlockOverhaulAccess.number(screen.box, "highlightPos")
                                != screen.box.getCursorPosition(),
                        "Command selection semantics changed");
                screen.box.setHighlightPos(screen.box.getCursorPosition());
                screen.box.setFocused(false);
                screen.setFocused(null);
                // With focus gating off, the unfocused editor still goes through the animation
                // path, so the pixel comparison below exercises it.
                ConfigManager.get().onlyWhenFocused = false;
                TypingRenderer.forcePerChar = true;
                screen.box.setValue("execute as @a run say RED 😃");
            }
            case 9 -> {
                renderedPixels = pixels();
                // Effects are switched off for the next capture, so stage 10 compares the idle
                // animated rendering with the native rendering of the same text.
                ConfigManager.get().enabled = false;
            }
            case 10 -> {
                samePixels(renderedPixels, pixels(), "bordered formatted command editor");
                ConfigManager.get().enabled = true;
                screen.box.setBordered(false);
                screen.box.setValue("Unbordered RED 😃 text");
            }
            case 11 -> {
                renderedPixels = pixels();
                ConfigManager.get().enabled = false;
            }
            case 12 -> {
                samePixels(renderedPixels, pixels(), "unbordered formatted command editor");
                ConfigManager.get().enabled = true;
                TypingRenderer.forcePerChar = false;
                screen.box.setBordered(true);
                screen.box.setFocused(true);
                screen.setFocused(screen.box);
                // The repeated words build a value of 354 characters, which makes the editor
                // scrollable for stage 13.
                screen.box.setValue("say " + "word ".repeat(70));
            }
            case 13 -> {
                require(boxAnimation.state().isIdle(ConfigManager.get()),
                        "Replacing a long command animated its initial contents");
                soundMark = TypingSounds.playedCount;
                screen.box.mouseScrolled(
                        screen.box.getX() + 10, screen.box.getY() + 10, 0, -1);
            }
            case 14 -> {
                require(boxAnimation.state().isIdle(ConfigManager.get()) && boxAnimation.state().ghostCount() == 0,
                        "Scrolling replayed command edits");
                require(TypingSounds.playedCount == soundMark, "Scrolling command text made sound");
                ConfigManager.get().cursorKeepVisibleWhileTyping = false;
                ConfigManager.get().smoothCursor = false;
                TypingRenderer.forcePerChar = true;
                screen.box.setValue("native caret text");
                screen.other.setValue("native caret text");
                otherValue = screen.other.getValue();
                screen.box.setBordered(true);
                screen.other.setBordered(true);
                // In pixel mode the screen draws the first editor with effects on and the second
                // with effects off, so stages 15 to 18 compare the two side by side.
                screen.pixelMode = true;
            }
            case 15 -> {
                samePixels(pixels(), pixels(screen.other), "bordered native append cursor");
                // Both editors put a collapsed caret at index 2 so that the insert-position caret
                // is compared as well as the end-of-text caret.
                screen.box.setCursorPosition(2);
                screen.box.setHighlightPos(2);
                screen.other.setCursorPosition(2);
                screen.other.setHighlightPos(2);
            }
            case 16 -> {
                require(CommandBlockOverhaulAccess.number(screen.box, "highlightPos")
                                == screen.box.getCursorPosition(),
                        "Native insert cursor fixture unexpectedly has a selection");
                samePixels(pixels(), pixels(screen.other), "bordered native insert cursor");
                screen.box.setBordered(false);
                screen.other.setBordered(false);
                screen.box.setCursorPosition(screen.box.getValue().length());
                screen.box.setHighlightPos(screen.box.getCursorPosition());
                screen.other.setCursorPosition(screen.other.getValue().length());
                screen.other.setHighlightPos(screen.other.getCursorPosition());
            }
            case 17 -> {
                samePixels(pixels(), pixels(screen.other), "unbordered native append cursor");
                screen.box.setCursorPosition(2);
                screen.box.setHighlightPos(2);
                screen.other.setCursorPosition(2);
                screen.other.setHighlightPos(2);
            }
            case 18 -> {
                require(CommandBlockOverhaulAccess.number(screen.box, "highlightPos")
                                == screen.box.getCursorPosition(),
                        "Unbordered insert cursor fixture unexpectedly has a selection");
                samePixels(pixels(), pixels(screen.other), "unbordered native insert cursor");
                screen.pixelMode = false;
                TypingRenderer.forcePerChar = false;
                TypingAnimationMod.LOGGER.info("[typinganimation] CommandBlockUIOverhaul compatibility: formatted glyphs, wrapping, cursor, independent editors, deletion, Unicode input, selection, clipping, scroll, field gates and native pixels passed");
                return true;
            }
            default -> throw new AssertionError("Command editor fixture advanced after completion");
        }
        // Each passed stage schedules the next one three frames later.
        nextFrame = screen.frames + 3;
        return false;
    }

    public static void cleanup() {
        // Copying into the live config, instead of replacing it, keeps every holder of
        // ConfigManager.get() in step.
        if (previousConfig != null) ConfigManager.get().copyFrom(previousConfig);
        TypingRenderer.forcePerChar = previousPerChar;
        if (client != null && screen != null) client.setScreen(previousScreen);
        previousScreen = null;
        // Clearing the saved config is what lets a later prepare pass its guard again.
        previousConfig = null;
        screen = null;
        renderedPixels = null;
    }

    public static void abort() {
        cleanup();
    }

    private static CommandBlockOverhaulAnimation animation(EditBox editor) {
        // The state holder interface exists only when the optional mixin was applied, so this
        // gives a clear failure instead of a ClassCastException.
        require(editor instanceof CommandBlockOverhaulStateHolder, "Command editor optional mixin was not applied");
        return ((CommandBlockOverhaulStateHolder) editor).typinganimation$commandBlockAnimation();
    }

    private static long glyphs() {
        // Counts glyphs drawn through both renderer paths; a rise between stages proves the
        // editor's text went through TypingRenderer.
        return TypingRenderer.STATS.transformedGlyphs + TypingRenderer.STATS.plainGlyphs;
    }

    private static int[] pixels() {
        return pixels(screen.box);
    }

    /**
     * Crops the widget's bounds, with a one GUI pixel margin on each side, from a screenshot of
     * the main render target, after converting GUI coordinates to framebuffer pixels. With x 20,
     * width 100 and scale 2, the crop starts at column 38 and is 204 pixels wide. Both editors
     * share width and height, so their crops have equal sizes. The image is closed by
     * try-with-resources.
     */
    private static int[] pixels(EditBox target) {
        try (NativeImage image = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
            double scale = client.getWindow().getGuiScale();
            int left = (int) ((target.getX() - 1) * scale);
            int top = (int) ((target.getY() - 1) * scale);
            int width = (int) ((target.getWidth() + 2) * scale);
            int height = (int) ((target.getHeight() + 2) * scale);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Stored row by row, so equal arrays mean equal pixels at equal offsets.
                    pixels[y * width + x] = image.getPixelRGBA(left + x, top + y);
                }
            }
            return pixels;
        }
    }

    private static void samePixels(int[] animated, int[] nativePixels, String label) {
        require(Arrays.equals(animated, nativePixels), "Native pixel mismatch in " + label);
        // Requiring at least five distinct colours stops a blank or single-colour capture from
        // passing the equality check trivially.
        require(Arrays.stream(nativePixels).distinct().limit(5).count() >= 5,
                "Command pixel fixture was empty");
        TypingAnimationMod.LOGGER.info("[typinganimation] CommandBlockUIOverhaul native pixels identical: {}", label);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Formatter installed on both editors. The second argument is not used. It walks the text by
     * code point so that a surrogate pair is sent as one glyph, and it alternates between two
     * colours by the parity of the UTF-16 index. In "Hi 😃!" the indices are 0, 1, 2, 3 and 5, so
     * the emoji and the character after it share a colour. It stops early when the sink returns
     * false.
     */
    private static FormattedCharSequence styled(String text, int ignored) {
        return sink -> {
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                int cp = text.codePointAt(i);
                Style style = Style.EMPTY.withColor(i % 2 == 0 ? 0xFF7777 : 0x77BBFF);
                if (!sink.accept(i, style, cp)) return false;
            }
            return true;
        };
    }

    /**
     * Test screen whose frame count paces tick and whose pixel mode switches rendering to the
     * side-by-side comparison.
     */
    private static final class ProbeScreen extends Screen {
        EditBox box;
        EditBox other;
        long frames;
        boolean pixelMode;

        ProbeScreen() {
            super(Component.literal("CommandBlockUIOverhaul compatibility self-test"));
        }

        @Override
        protected void init() {
            try {
                // Places two equal editors side by side: at width 480, w is 212, so the first
                // editor ends at 232 and the second starts at 248. The height is kept between 80
                // and 180.
                int w = Math.max(100, (width - 56) / 2);
                int h = Math.max(80, Math.min(180, height - 60));
                // The starting text contains an emoji and must be long enough to wrap, as stage 0
                // requires.
                box = make(20, 30, w, h, "summon pig ~ ~ ~ {CustomName:'Hi 😃',NoAI:1b}");
                other = make(36 + w, 30, w, h, "Independent editor");
                addRenderableWidget(box);
                addRenderableWidget(other);
                box.setFocused(true);
                setFocused(box);
            } catch (Exception failure) {
                // init cannot throw checked exceptions, so reflective construction failures are
                // wrapped here.
                throw new IllegalStateException("Command editor fixture initialization", failure);
            }
        }

        private EditBox make(int x, int y, int w, int h, String value) throws Exception {
            // The editor class is reached only through reflection, so this file needs nothing from
            // CommandBlockUIOverhaul at compile time.
            EditBox editor = (EditBox) editorClass.getConstructor(
                    Font.class, int.class, int.class, int.class, int.class, Component.class)
                    .newInstance(font, x, y, w, h, Component.literal("Command"));
            // Raising the length limit lets the 354-character value set in stage 12 fit.
            editor.setMaxLength(32_767);
            // The formatter is set before the value so that the initial text is drawn with the
            // alternating styles.
            editor.setFormatter(CommandBlockOverhaulCompatibilityProbe::styled);
            editor.setValue(value);
            return editor;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float partialTick) {
            frames++;
            // An opaque background gives both pixel crops the same fixed backdrop.
            g.fill(0, 0, width, height, 0xFF20242C);
            if (!pixelMode) {
                super.render(g, x, y, partialTick);
                return;
            }
            // Reset focus on both editors so each renders in the same focused state.
            box.setFocused(false);
            other.setFocused(false);
            box.setFocused(true);
            other.setFocused(true);
            // Effects are switched on for the first editor and off for the second. The finally
            // block restores the saved value, so tick's own enabled setting survives each frame.
            TypingConfig cfg = ConfigManager.get();
            boolean enabled = cfg.enabled;
            try {
                cfg.enabled = true;
                box.render(g, x, y, partialTick);
                cfg.enabled = false;
                other.render(g, x, y, partialTick);
            } finally {
                cfg.enabled = enabled;
            }
        }

        @Override
        public void onClose() {
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }
    }
}
