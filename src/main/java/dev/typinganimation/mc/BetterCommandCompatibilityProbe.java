/*
 * Runs a frame-paced self-test of the typing animation against Better Command Block UI's multiline
 * command widget, which is loaded and driven only through reflection. prepare snapshots the
 * config, forces known settings and opens ProbeScreen, which builds two widgets and a primed
 * command suggestor. tick is then called repeatedly and runs one phase every three rendered
 * frames, waiting while a screenshot is pending. Each phase checks what the previous phase did,
 * using counters saved in the static mark fields, and then performs the next action. A failure
 * throws AssertionError, and cleanup restores the saved config and the previous screen.
 */
package dev.typinganimation.mc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.CharTransform;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.BetterCommandBlockAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Integrated verification with the optional Better Command Block UI mod. */
public final class BetterCommandCompatibilityProbe {
    /**
     * Package of the optional mod's classes; both reflective class names and the resource check in
     * available are built from it.
     */
    private static final String PREFIX = "bettercommandblockui.main.ui.";
    /**
     * Fixture command with brackets, quotes and a surrogate pair, long enough to wrap and get
     * syntax colours; primeSuggestor parses the same string.
     */
    private static final String INITIAL = "execute as @e[nbt={CustomName:'A\uD83D\uDE03',Tags:['alpha','beta']}] run say hello";

    private static Minecraft client;
    private static Screen previousScreen;
    /**
     * Non-null while a probe is running, so prepare refuses a second start and cleanup only
     * restores config when it is set.
     */
    private static TypingConfig original;
    private static ProbeScreen screen;
    private static Class<?> widgetClass;
    private static Class<?> suggestorClass;
    /**
     * Index of the switch case that the next tick will run.
     */
    private static int phase;
    /**
     * Value of screen.frames at which tick may run the next phase; each phase pushes it three
     * frames ahead.
     */
    private static long nextFrame;
    /**
     * Mark fields hold counter snapshots taken in one phase and compared against the live counters
     * in the next.
     */
    private static long animatedMark;
    private static long segmentMark;
    private static long caretMark;
    private static long verticalMark;
    private static long ghostMark;
    private static long soundMark;
    /**
     * Command text that must stay unchanged while another widget or the viewport is being
     * exercised.
     */
    private static String untouched;
    /**
     * Set by capture and cleared in the screenshot callback's finally block; tick waits while it
     * is true, and volatile makes the callback's writes visible to tick.
     */
    private static volatile boolean capturePending;
    private static volatile String captureError;
    /**
     * Pixels from the phase 13 capture; the phase 15 capture must match them exactly.
     */
    private static int[] nativePixels;
    /**
     * Pixel count of the last matching comparison; zero means no comparison has completed.
     */
    private static int pixelMatches;

    private BetterCommandCompatibilityProbe() {
    }

    /**
     * Checks for the widget's class file as a resource, so detecting the mod does not load its
     * classes.
     */
    public static boolean available() {
        return BetterCommandCompatibilityProbe.class.getClassLoader()
                .getResource(PREFIX.replace('.', '/') + "MultiLineTextFieldWidget.class") != null;
    }

    public static void prepare() throws Exception {
        // Also rejects a second start while original still holds a snapshot.
        require(available() && original == null, "Better Command Block UI probe cannot start");
        client = Minecraft.getInstance();
        previousScreen = client.gui.screen();
        // Taken as a copy before the live config is mutated in place below, so cleanup can restore
        // every field.
        original = ConfigManager.get().copy();

        TypingConfig cfg = ConfigManager.get();
        cfg.enabled = true;
        cfg.animateMultiline = true;
        cfg.animateOtherFields = false;
        cfg.onlyWhenFocused = true;
        cfg.appearStyle = AppearStyle.POP;
        cfg.removeStyle = RemoveStyle.FALL;
        cfg.durationMs = 1_000;
        cfg.removeDurationMs = 1_000;
        cfg.smoothCursor = true;
        cfg.cursorGlideMs = 300;
        cfg.typingSounds = true;
        cfg.soundVolume = 0.10F;
        cfg.adaptiveTyping = false;
        cfg.cursorKeepVisibleWhileTyping = true;

        // Must be loaded before ProbeScreen is created, because its init resolves constructors and
        // methods from these classes.
        widgetClass = Class.forName(PREFIX + "MultiLineTextFieldWidget");
        suggestorClass = Class.forName(PREFIX + "MultiLineCommandSuggestor");
        phase = 0;
        // The first check runs once three frames have rendered, which gives the render hooks time
        // to run.
        nextFrame = 3;
        capturePending = false;
        captureError = null;
        nativePixels = null;
        pixelMatches = 0;
        screen = new ProbeScreen();
        client.gui.setScreen(screen);
        // Reset after the screen has opened, so sounds from fixture setup do not count toward the
        // exact counts checked in phases 0 and 9.
        TypingSounds.resetTestCounters();
    }

    public static boolean tick() throws Exception {
        require(original != null && client.gui.screen() == screen,
                "Better Command Block UI probe screen changed");
        // Returns without advancing until enough frames have rendered and any screenshot callback
        // has finished.
        if (screen.frames < nextFrame || capturePending) {
            return false;
        }
        // A capture failure is recorded in the callback and raised here on the next tick.
        require(captureError == null, "Command text pixel comparison: " + captureError);
        BetterCommandAnimation main = animation(screen.main);
        BetterCommandAnimation raw = animation(screen.raw);
        require(!main.failed() && !raw.failed(), "Better Command Block UI adapter fell back after an error");

        // Post-increment: this tick runs the current case, and the next eligible tick runs the
        // following one.
        switch (phase++) {
            case 0 -> {
                require(main.frames >= 3 && main.segments > 0,
                        "Better Command Block UI render hooks did not run");
                // INITIAL was assigned during init, so the animation must already be idle rather
                // than replaying the existing text.
                require(main.state().isIdle(ConfigManager.get()), "Opening an existing command replayed typing");
                // Reads the widget's private lines and textColors lists to confirm the fixture
                // wrapped and was coloured.
                require(((List<?>) BetterCommandBlockAccess.field(screen.main, "lines")).size() > 1,
                        "Native command fixture did not wrap/indent");
                require(((List<?>) BetterCommandBlockAccess.field(screen.main, "textColors")).size() > 1,
                        "Native command fixture lost syntax colours");
                animatedMark = main.animatedFrames;
                segmentMark = main.segments;
                type(screen.main, 'Z');
                require(screen.main.getValue().endsWith("Z"), "Real command editor rejected typing");
                // Counters were reset after init, so the single typed Z must be the only sound so
                // far.
                require(TypingSounds.playedCount == 1, "A typed character must play exactly one multiline sound");
            }
            case 1 -> {
                require(main.animatedFrames > animatedMark && main.segments > segmentMark,
                        "Native coloured command text did not animate");
                soundMark = TypingSounds.playedCount;
                caretMark = main.caretGlides;
                // key fails unless the editor accepts the key and the cursor actually moves.
                key(screen.main, 80);
            }
            case 2 -> {
                require(main.caretGlides > caretMark, "Command caret did not glide horizontally");
                require(TypingSounds.playedCount == soundMark, "Command navigation played typing audio");
                verticalMark = main.verticalCaretGlides;
                key(screen.main, 82);
            }
            case 3 -> {
                require(main.verticalCaretGlides > verticalMark, "Command caret did not glide vertically");
                ghostMark = main.ghostFrames;
                key(screen.main, 42);
            }
            case 4 -> {
                // Checks that the key sent in phase 3 left removal ghosts that are being drawn.
                require(main.ghostFrames > ghostMark && main.state().ghostCount() > 0,
                        "Command deletion did not animate");
                soundMark = TypingSounds.playedCount;
                String same = screen.main.getValue();
                // Reassigning the current text must clear removal ghosts immediately without
                // changing the text.
                assign(screen.main, same);
                require(main.state().ghostCount() == 0, "Same-value command assignment retained removal effects");
            }
            case 5 -> {
                rest(screen.main);
                require(TypingSounds.playedCount == soundMark, "Command assignment made sound");
                assign(screen.main, "say ready");
            }
            case 6 -> {
                rest(screen.main);
                require("say ready".equals(screen.main.getValue()), "Native short assignment changed input");
                // Turns multiline animation off and other-field animation on; phase 7 checks the
                // command widget uses neither.
                ConfigManager.get().animateMultiline = false;
                ConfigManager.get().animateOtherFields = true;
                soundMark = TypingSounds.playedCount;
                animatedMark = main.animatedFrames;
                type(screen.main, 'X');
            }
            case 7 -> {
                require(main.animatedFrames == animatedMark && TypingSounds.playedCount == soundMark,
                        "Disabled multiline command field leaked animation/audio through OTHER settings");
                require(screen.main.getValue().endsWith("X"), "Disabling effects changed command editing");
                // Re-enabled here; rest in phase 8 then proves that re-enabling did not replay
                // existing text.
                ConfigManager.get().animateMultiline = true;
            }
            case 8 -> {
                rest(screen.main);
                untouched = screen.main.getValue();
                // Moves focus to the raw widget because onlyWhenFocused is on.
                focus(screen.raw);
                animatedMark = raw.animatedFrames;
                type(screen.raw, 'R');
            }
            case 9 -> {
                require(raw.animatedFrames > animatedMark && untouched.equals(screen.main.getValue()),
                        "Raw command widget did not keep independent effects");
                soundMark = TypingSounds.playedCount;
                String before = screen.raw.getValue();
                // A newline must be refused, leaving text and sound count unchanged.
                require(!screen.raw.charTyped(new CharacterEvent('\n')),
                        "Command fixture accepted a rejected control character");
                require(before.equals(screen.raw.getValue()) && TypingSounds.playedCount == soundMark,
                        "Rejected input changed text/audio");
                // insertText skips charTyped, yet must still play exactly one sound.
                screen.raw.insertText("paste");
                require(TypingSounds.playedCount == soundMark + 1,
                        "Direct native paste/autocomplete did not produce one sound");
            }
            case 10 -> {
                focus(screen.main);
                // Three copies of the fixture produce content taller and wider than the widget, so
                // the scroll calls below have room to move.
                assign(screen.main, "execute as @e[nbt={CustomName:'A\uD83D\uDE03',Tags:['alpha','beta']}] run say hello "
                        + "execute as @e[nbt={CustomName:'A\uD83D\uDE03',Tags:['alpha','beta']}] run say hello "
                        + "execute as @e[nbt={CustomName:'A\uD83D\uDE03',Tags:['alpha','beta']}] run say hello");
                untouched = screen.main.getValue();
                soundMark = TypingSounds.playedCount;
                widgetClass.getMethod("setScroll", double.class).invoke(screen.main, 1D);
                widgetClass.getMethod("setHorizontalOffset", double.class).invoke(screen.main, 0.5D);
            }
            case 11 -> {
                require(untouched.equals(screen.main.getValue()) && TypingSounds.playedCount == soundMark,
                        "Viewport navigation changed command/audio");
                widgetClass.getMethod("setScroll", double.class).invoke(screen.main, 0D);
                widgetClass.getMethod("setHorizontalOffset", double.class).invoke(screen.main, 0D);
                assign(screen.main, INITIAL);
                // Reassigning unchanged text to both widgets must not replay effects; phase 12
                // checks this with rest.
                assign(screen.raw, screen.raw.getValue());
            }
            case 12 -> {
                rest(screen.main);
                rest(screen.raw);
                require(TypingRenderer.firstError == null && TypingSounds.firstError == null,
                        "Command renderer or sound error");
                // Both widgets lose focus and animation is disabled, so the phase 13 capture shows
                // native rendering.
                screen.main.setFocused(false);
                screen.raw.setFocused(false);
                // The value holds section-sign formatting codes, which the widget must keep.
                assign(screen.raw, "say \u00a7aGREEN \u00a7lbold\u00a7r text");
                require(screen.raw.getValue().contains("\u00a7a"), "Loaded legacy-format command fixture was filtered");
                ConfigManager.get().enabled = false;
            }
            case 13 -> capture(true);
            case 14 -> {
                // Re-enables with onlyWhenFocused off and forces per-character drawing, so the
                // unfocused widgets go through the animated path that phase 15 compares with the
                // native capture.
                ConfigManager.get().enabled = true;
                ConfigManager.get().onlyWhenFocused = false;
                TypingRenderer.debugForcePerChar = true;
            }
            case 15 -> capture(false);
            case 16 -> {
                require(pixelMatches > 0, "Native versus animated command pixel comparison did not run");
                TypingRenderer.debugForcePerChar = false;
                return true;
            }
            // Reached only if tick is called again after phase 16 has already reported success.
            default -> {
                return true;
            }
        }
        // Schedules the next phase three frames after this one.
        nextFrame = screen.frames + 3;
        return false;
    }

    /**
     * Safe to call before prepare or twice: each restore is guarded, and the fields are nulled
     * afterward.
     */
    public static void cleanup() {
        TypingRenderer.debugForcePerChar = false;
        if (original != null) {
            ConfigManager.get().copyFrom(original);
        }
        if (client != null && screen != null) {
            client.gui.setScreen(previousScreen);
        }
        original = null;
        screen = null;
        previousScreen = null;
    }

    public static void abort() {
        cleanup();
    }

    /**
     * The widget must implement the mixin interface, or no animation state can be read.
     */
    private static BetterCommandAnimation animation(EditBox box) {
        require(box instanceof BetterCommandStateHolder, "Optional Better Command Block UI mixin was not applied");
        return ((BetterCommandStateHolder) box).typinganimation$betterCommandAnimation();
    }

    /**
     * Checks that an assigned or re-enabled widget shows no pending typing or removal effects.
     */
    private static void rest(EditBox box) {
        BetterCommandAnimation a = animation(box);
        TypingConfig cfg = ConfigManager.get();
        require(a.state().isIdle(cfg) && a.state().ghostCount() == 0,
                "Command assignment/re-enable/scroll replayed effects");
        CharTransform transform = new CharTransform();
        for (int i = 0; i < box.getValue().length(); i += Character.charCount(box.getValue().codePointAt(i))) {
            require(!a.state().appearTransform(i, cfg, transform),
                    "Existing command text received an appearance effect");
        }
    }

    private static void focus(EditBox box) {
        screen.main.setFocused(box == screen.main);
        screen.raw.setFocused(box == screen.raw);
    }

    /**
     * charTyped must report that the editor accepted the character.
     */
    private static void type(EditBox box, char c) {
        require(box.charTyped(new CharacterEvent(c)), "Command editor rejected test input");
    }

    private static void key(EditBox box, int key) {
        // Saves the cursor position so a key that is accepted but does nothing still fails.
        int before = box.getCursorPosition();
        require(box.keyPressed(new KeyEvent(key, 0, 0)), "Native command editor rejected navigation/delete key " + key);
        require(box.getCursorPosition() != before, "Native command cursor did not move for key " + key);
    }

    /**
     * Sets text through the widget's setRawText method instead of a typing path, which is how the
     * probe simulates loading or assigning a command.
     */
    private static void assign(EditBox box, String value) throws Exception {
        widgetClass.getMethod("setRawText", String.class).invoke(box, value);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Parses INITIAL with a minimal dispatcher, an execute literal followed by one greedy string
     * argument, using a plain Object as source. The result is written into the suggestor's only
     * ParseResults field, found by walking its class hierarchy; finding none or more than one
     * fails.
     */
    private static void primeSuggestor(Object suggestor) throws Exception {
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        dispatcher.register(LiteralArgumentBuilder.<Object>literal("execute")
                .then(RequiredArgumentBuilder.<Object, String>argument("arguments", StringArgumentType.greedyString())));
        ParseResults<Object> parsed = dispatcher.parse(INITIAL, new Object());
        boolean found = false;
        for (Class<?> type = suggestor.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == ParseResults.class) {
                    require(!found, "Command suggestor fixture found ambiguous parse state");
                    field.setAccessible(true);
                    field.set(suggestor, parsed);
                    found = true;
                }
            }
        }
        require(found, "Command suggestor fixture could not find its parse state");
    }

    /**
     * Captures the region from two GUI pixels above and left of main to fourteen past main's right
     * edge and raw's bottom, in framebuffer pixels; at scale 2 with main at x=30, x0 is
     * (30-2)*2=56.
     */
    private static void capture(boolean nativeRendering) {
        capturePending = true;
        int scale = client.getWindow().getGuiScale();
        int x0 = Math.max(0, (screen.main.getX() - 2) * scale);
        int y0 = Math.max(0, (screen.main.getY() - 2) * scale);
        int x1 = (screen.main.getX() + screen.main.getWidth() + 14) * scale;
        int y1 = (screen.raw.getY() + screen.raw.getHeight() + 14) * scale;
        Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget(), image -> {
            try {
                // The far edges are clamped to the image here, while the near edges were clamped
                // to zero above.
                int right = Math.min(x1, image.getWidth());
                int bottom = Math.min(y1, image.getHeight());
                int[] pixels = new int[(right - x0) * (bottom - y0)];
                int at = 0;
                for (int y = y0; y < bottom; y++) {
                    for (int x = x0; x < right; x++) {
                        pixels[at++] = image.getPixel(x, y);
                    }
                }
                // The native pass only stores pixels; the per-character pass must match every
                // stored pixel.
                if (nativeRendering) {
                    nativePixels = pixels;
                } else {
                    require(nativePixels != null && nativePixels.length == pixels.length,
                            "Command comparison capture sizes differ");
                    int different = 0;
                    for (int i = 0; i < pixels.length; i++) {
                        if (pixels[i] != nativePixels[i]) {
                            different++;
                        }
                    }
                    require(different == 0, "Native/animated command editor pixels differ: " + different);
                    pixelMatches = pixels.length;
                }
                // Each pass also writes a PNG to the game's screenshots directory under a fixed
                // name.
                Path dir = client.gameDirectory.toPath().toAbsolutePath().normalize().resolve("screenshots");
                Files.createDirectories(dir);
                image.writeToFile(dir.resolve("typinganimation-selftest-"
                        + (nativeRendering ? "36-better-command-native" : "37-better-command-per-char") + ".png"));
            } catch (Throwable failure) {
                captureError = failure.toString();
            } finally {
                // Always runs, so a failed capture still releases the image and lets tick continue
                // and report captureError.
                image.close();
                capturePending = false;
            }
        });
    }

    /**
     * Fixture screen holding both widgets; frames counts render calls and is what tick paces
     * phases by.
     */
    private static final class ProbeScreen extends Screen {
        EditBox main;
        EditBox raw;
        long frames;

        ProbeScreen() {
            super(Component.literal("Better Command Block UI compatibility self-test"));
        }

        @Override
        protected void init() {
            try {
                // Both widgets use the mod's constructor that takes an owner screen, passed as
                // null here.
                Class<?> ownerClass = Class.forName(PREFIX + "screen.AbstractBetterCommandBlockScreen");
                Constructor<?> constructor = widgetClass.getConstructor(Font.class, int.class, int.class, int.class,
                        int.class, Component.class, ownerClass);
                main = (EditBox) constructor.newInstance(font, 30, 32, Math.min(280, width - 70), 140,
                        Component.literal("Command"), null);
                raw = (EditBox) constructor.newInstance(font, 30, 200, Math.min(280, width - 70), 30,
                        Component.literal("Raw command field"), null);
                // Raises the length limit so the triple-length command in phase 10 is not
                // truncated.
                main.setMaxLength(32767);
                raw.setMaxLength(32767);
                // Placeholder text is set before the suggestor is attached; INITIAL is assigned
                // only after attachment, so phase 0 can check that opening it did not replay
                // typing.
                assign(main, "say ready");
                assign(raw, "Raw field");
                Object suggestor = suggestorClass.getConstructor(Minecraft.class, Screen.class, EditBox.class,
                        Font.class, boolean.class, boolean.class, int.class, int.class, boolean.class, int.class)
                        .newInstance(client, this, main, font, true, false, 0, 7, false, 0xCC000000);
                primeSuggestor(suggestor);
                widgetClass.getMethod("setCommandSuggestor", suggestorClass).invoke(main, suggestor);
                assign(main, INITIAL);
                addRenderableWidget(main);
                addRenderableWidget(raw);
                focus(main);
            } catch (Exception failure) {
                throw new IllegalStateException("Better Command Block UI fixture initialization", failure);
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Counts frames, then fills the whole screen before the widgets draw so both captures
            // share the same backdrop.
            frames++;
            graphics.fill(0, 0, width, height, 0xFF20242C);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Left empty so close requests keep the fixture open; tick fails if the screen ever
         * changes.
         */
        @Override
        public void onClose() {
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }
    }
}
