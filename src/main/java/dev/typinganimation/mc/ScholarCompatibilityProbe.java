/*
 * Runs an in-game self-test of the Scholar text-box integration as a small state machine. prepare
 * saves the live config and current screen, forces a fixed animation config, and opens a
 * ProbeScreen with two page boxes and a centered title box, all built by reflection. tick is
 * called repeatedly. Once at least three more frames have rendered, it checks the effects of the
 * previous stage's action and then performs the next action. All progress is kept in static
 * fields, so only one probe can run at a time, and cleanup must run afterwards to put the saved
 * config and screen back.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.CharTransform;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.compat.ScholarAccess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * In-game self-test of the optional Scholar integration. It opens a screen with real Scholar
 * text boxes, advances one stage every few frames, and restores the previous configuration
 * and screen on cleanup.
 */
public final class ScholarCompatibilityProbe {
    /**
     * Package prefix of Scholar's client GUI classes; every reflective class lookup appends a
     * relative name to it.
     */
    private static final String PREFIX = "io.github.mortuusars.scholar.client.gui.";
    private static Minecraft client;
    private static Screen previousScreen;
    /**
     * Also acts as the running flag: it is non-null between prepare and cleanup, and prepare
     * refuses to start while it is set.
     */
    private static TypingConfig previousConfig;
    private static ProbeScreen screen;
    private static Class<?> textClass;
    private static Class<?> formattedClass;
    /**
     * stage indexes the next case in tick's switch; nextFrame is the ProbeScreen frame count tick
     * waits for before running that case.
     */
    private static int stage;
    private static long nextFrame;
    /**
     * The mark fields capture counter values just before an action, so the following stage can
     * require that a counter moved, or that it stayed the same.
     */
    private static long animatedMark;
    private static long glyphMark;
    private static long caretMark;
    private static long verticalMark;
    private static long ghostMark;
    private static long soundMark;
    private static String unchangedLeft;
    private static String unchangedRight;
    /**
     * Scholar edit-screen object created without running a constructor; it is used only to call
     * Scholar's own page-assignment method against the probe's two page boxes.
     */
    private static Object pageFixture;

    private ScholarCompatibilityProbe() {}

    /**
     * Detects Scholar by looking up the TextBox class file as a resource, which checks for its
     * presence without loading the class.
     */
    public static boolean available() {
        return ScholarCompatibilityProbe.class.getClassLoader()
                .getResource((PREFIX + "widget.textbox.TextBox").replace('.', '/') + ".class") != null;
    }

    /**
     * Throws if Scholar is absent or a probe is already running. The config is copied before it is
     * mutated, because the test values are written into the live ConfigManager object itself.
     */
    public static void prepare() throws Exception {
        require(available() && previousConfig == null, "Scholar probe cannot start");
        client = Minecraft.getInstance();
        previousScreen = client.gui.screen();
        previousConfig = ConfigManager.get().copy();
        TypingConfig cfg = ConfigManager.get();
        cfg.enabled = true;
        cfg.animateMultiline = true;
        cfg.onlyWhenFocused = true;
        cfg.appearStyle = AppearStyle.POP;
        cfg.removeStyle = RemoveStyle.FALL;
        cfg.durationMs = 1_000;
        cfg.removeDurationMs = 1_000;
        cfg.smoothCursor = true;
        cfg.cursorGlideMs = 300;
        cfg.typingSounds = true;
        cfg.soundVolume = 0.1f;
        cfg.adaptiveTyping = false;
        cfg.cursorKeepVisibleWhileTyping = true;
        // These classes must be resolved before setScreen, because ProbeScreen.init uses textClass
        // and formattedClass to build its boxes.
        textClass = Class.forName(PREFIX + "widget.textbox.TextBox");
        formattedClass = Class.forName(PREFIX + "widget.textbox.text.FormattedString");
        screen = new ProbeScreen();
        client.gui.setScreen(screen);
        stage = 0;
        nextFrame = 3;
        // nextFrame starts at 3 so stage 0 runs only after three rendered frames. The sound
        // counters are reset so stage 0 can require exactly one sound.
        TypingSounds.resetTestCounters();
    }

    /**
     * Returns true once every check has passed and false while stages remain. A failed check
     * throws AssertionError. It also throws if anything has replaced the probe screen.
     */
    public static boolean tick() throws Exception {
        require(previousConfig != null && client.gui.screen() == screen, "Scholar probe screen changed");
        if (screen.frames < nextFrame) return false;
        var left = animation(screen.left);
        var right = animation(screen.right);
        // Checked on every stage: a failed flag on any of the three boxes means the mixin fell
        // back to plain rendering.
        require(!left.failed() && !right.failed() && !animation(screen.titleBox).failed(),
                "Scholar rendering fell back after an error");

        // stage++ selects the current case but already points at the next one. Each case first
        // verifies what the previous case triggered and then starts a new action.
        switch (stage++) {
            case 0 -> {
                require(left.frames >= 3 && right.frames >= 3, "Scholar page render hooks did not run");
                require(left.state().isIdle(ConfigManager.get()), "Opening a Scholar page animated its existing contents");
                require(plain(screen.left).contains("\uD83D\uDE03") && formatted(screen.left).contains("§"),
                        "Scholar formatting/Unicode fixture is missing");
                animatedMark = left.animatedFrames;
                glyphMark = TypingRenderer.statGlyphs;
                // The left box is focused by init and its cursor was placed at the end, so the
                // character is appended; endsWith checks exactly that.
                type(screen.left, '!');
                require(plain(screen.left).endsWith("!"), "Scholar typing was rejected");
                require(TypingSounds.playedCount == 1, "Accepted Scholar typing did not produce one sound");
            }
            case 1 -> {
                require(left.animatedFrames > animatedMark && TypingRenderer.statGlyphs > glyphMark,
                        "Formatted Scholar page did not animate its typed glyphs");
                caretMark = left.caretGlides;
                verticalMark = left.verticalCaretGlides;
                soundMark = TypingSounds.playedCount;
                // Sends key code 80 to the left page. Stage 2 then requires a horizontal glide and
                // no new typing sound.
                key(screen.left, 80);
            }
            case 2 -> {
                require(left.caretGlides > caretMark, "Scholar caret did not glide horizontally");
                require(TypingSounds.playedCount == soundMark, "Scholar cursor navigation made a typing sound");
                key(screen.left, 82);
            }
            case 3 -> {
                require(left.verticalCaretGlides > verticalMark, "Scholar caret did not glide across lines");
                var editor = ScholarAccess.get(screen.left, "getEditor");
                // Moves the editor cursor to index 8 without selecting and schedules a
                // display-cache update. The key code 42 that follows must produce a removal ghost,
                // which stage 4 checks.
                editor.getClass().getMethod("setCursorPos", int.class, boolean.class).invoke(editor, 8, false);
                ScholarAccess.get(ScholarAccess.get(screen.left, "getDisplayCache"), "scheduleUpdate");
                ghostMark = left.ghostFrames;
                key(screen.left, 42);
            }
            case 4 -> {
                require(left.state().ghostCount() > 0 && left.ghostFrames > ghostMark,
                        "Scholar deletion did not animate");
                // Snapshots the left text before typing into the right page, to prove that typing
                // on one page leaves the other page's text unchanged.
                unchangedLeft = plain(screen.left);
                focus(screen.right);
                animatedMark = right.animatedFrames;
                type(screen.right, 'R');
            }
            case 5 -> {
                require(right.animatedFrames > animatedMark && unchangedLeft.equals(plain(screen.left)),
                        "Scholar pages did not keep independent text and animation state");
                focus(screen.titleBox);
                animatedMark = animation(screen.titleBox).animatedFrames;
                type(screen.titleBox, 'T');
            }
            case 6 -> {
                require(animation(screen.titleBox).animatedFrames > animatedMark,
                        "Centered Scholar signing-field text did not animate");
                focus(screen.right);
                key(screen.right, 42);
            }
            case 7 -> {
                // The right page needs a live ghost here, otherwise the following check could not
                // show that assigning identical text clears ghosts.
                require(right.state().ghostCount() > 0, "Identical-page reset fixture needs an active deletion");
                unchangedLeft = plain(screen.left);
                unchangedRight = plain(screen.right);
                // The fixture is built from the boxes' current formatted text, so assignPages
                // writes back identical content. Any ghost still present afterwards was kept by
                // Scholar's own hook.
                pageFixture = createPageFixture(screen.left, screen.right,
                        formatted(screen.left), formatted(screen.right));
                soundMark = TypingSounds.playedCount;
                assignPages();
                require(left.state().ghostCount() == 0 && right.state().ghostCount() == 0,
                        "Real Scholar page-assignment hook did not forget old ghosts for identical text");
                // Marks are summed across both pages, because a replay on either page must fail
                // the next stage.
                animatedMark = left.animatedFrames + right.animatedFrames;
                caretMark = left.caretGlides + right.caretGlides;
            }
            case 8 -> {
                require(unchangedLeft.equals(plain(screen.left)) && unchangedRight.equals(plain(screen.right)),
                        "Identical page assignment changed book text");
                requireRest(screen.left);
                requireRest(screen.right);
                require(left.caretGlides + right.caretGlides == caretMark
                                && TypingSounds.playedCount == soundMark,
                        "Identical Scholar page navigation replayed a caret glide or typing sound");
                // Replaces the fixture's page list so the next assignment is a real content
                // change: "short" on the left and "second" on the right.
                field(pageFixture.getClass(), "pages").set(pageFixture, new ArrayList<>(List.of("short", "second")));
                assignPages();
                animatedMark = left.animatedFrames + right.animatedFrames;
                caretMark = left.caretGlides + right.caretGlides;
            }
            case 9 -> {
                require("short".equals(plain(screen.left)) && "second".equals(plain(screen.right)),
                        "Real Scholar page assignment did not update both pages");
                requireRest(screen.left);
                requireRest(screen.right);
                require(left.caretGlides + right.caretGlides == caretMark
                                && TypingSounds.playedCount == soundMark,
                        "A short Scholar page change replayed a caret glide or typing sound");
                focus(screen.left);
                // soundMark is not refreshed after stage 7. Stage 10 therefore requires that no
                // typing sound played at all since then, including for this 'X', while the glyph
                // count stays flat.
                ConfigManager.get().animateMultiline = false;
                glyphMark = TypingRenderer.statGlyphs;
                type(screen.left, 'X');
                require(plain(screen.left).contains("X"), "Disabling animation changed Scholar input");
            }
            case 10 -> {
                require(TypingRenderer.statGlyphs == glyphMark
                                && TypingSounds.playedCount == soundMark,
                        "Disabled Scholar fields still animated or played typing sounds");
                // Animation is re-enabled here. Stage 11 requires both pages to be at rest, so
                // re-enabling must not replay an appearance or removal.
                ConfigManager.get().animateMultiline = true;
                animatedMark = left.animatedFrames + right.animatedFrames;
            }
            case 11 -> {
                requireRest(screen.left);
                requireRest(screen.right);
                require(TypingRenderer.firstError == null && TypingSounds.firstError == null,
                        "Scholar renderer or sound error");
                return true;
            }
            // Any call after completion returns true without running a stage again.
            default -> {
                return true;
            }
        }
        // Schedules the next stage three frames after this one.
        nextFrame = screen.frames + 3;
        return false;
    }

    /**
     * Restores the config by copying it into the live object rather than replacing it. The
     * previous screen is restored only if a probe screen was created. Clearing previousConfig lets
     * prepare run again.
     */
    public static void cleanup() {
        if (previousConfig != null) ConfigManager.get().copyFrom(previousConfig);
        if (client != null && screen != null) client.gui.setScreen(previousScreen);
        previousConfig = null;
        previousScreen = null;
        screen = null;
        pageFixture = null;
    }

    public static void abort() { cleanup(); }

    /**
     * Requires the mixin to have added ScholarStateHolder to the box, then returns the
     * ScholarAnimation attached to that box.
     */
    private static ScholarAnimation animation(AbstractWidget box) {
        require(box instanceof ScholarStateHolder, "Optional Scholar mixin was not applied");
        return ((ScholarStateHolder) box).typinganimation$scholarAnimation();
    }

    private static String plain(Object box) throws Exception { return ScholarAccess.plain(box); }

    /**
     * A box is at rest when its state is idle, it has no ghosts, and no character index produces
     * an appearance transform. The loop steps by code point, so for "a😃" it checks indices 0 and 1
     * and skips the low surrogate at 2.
     */
    private static void requireRest(AbstractWidget box) throws Exception {
        var a = animation(box);
        require(a.state().isIdle(ConfigManager.get()) && a.state().ghostCount() == 0,
                "Scholar page navigation or re-enabling replayed removal or reflow");
        var transform = new CharTransform();
        String text = plain(box);
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            require(!a.state().appearTransform(i, ConfigManager.get(), transform),
                    "Scholar page navigation or re-enabling created an appearance effect");
        }
    }

    /**
     * Reads the editor's string form. Unlike plain, stage 0 expects it to still contain §
     * formatting codes.
     */
    private static String formatted(Object box) throws Exception {
        return ScholarAccess.get(ScholarAccess.get(box, "getEditor"), "getString").toString();
    }

    /**
     * Focuses only the target box and unfocuses the other two; a target that is none of them
     * unfocuses all three.
     */
    private static void focus(AbstractWidget target) {
        screen.left.setFocused(target == screen.left);
        screen.right.setFocused(target == screen.right);
        screen.titleBox.setFocused(target == screen.titleBox);
    }

    /**
     * Fails if the widget does not accept the character.
     */
    private static void type(AbstractWidget box, char c) {
        require(box.charTyped(new CharacterEvent(c)), "Scholar widget rejected a test character");
    }

    /**
     * Key code only, with zero scancode and modifiers; the return value is ignored, and later
     * stages check the effects instead.
     */
    private static void key(AbstractWidget box, int key) {
        box.keyPressed(new KeyEvent(key, 0, 0));
    }

    /**
     * allocateInstance creates the screen object without running any constructor, so only the
     * fields set here are initialized. currentSpread 0 maps the two texts to the left and right
     * boxes. field searches superclasses because these fields may be declared above the concrete
     * type.
     */
    private static Object createPageFixture(AbstractWidget left, AbstractWidget right,
            String leftText, String rightText) throws Exception {
        var type = Class.forName(PREFIX + "screen.edit.InHandSpreadBookEditScreen");
        var unsafeType = Class.forName("sun.misc.Unsafe");
        var unsafeField = unsafeType.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        var instance = unsafeType.getMethod("allocateInstance", Class.class)
                .invoke(unsafeField.get(null), type);
        field(type, "leftPageTextBox").set(instance, left);
        field(type, "rightPageTextBox").set(instance, right);
        field(type, "pages").set(instance, new ArrayList<>(List.of(leftText, rightText)));
        field(type, "currentSpread").setInt(instance, 0);
        return instance;
    }

    /**
     * Looks up setTextBoxes on SpreadBookEditScreen, where it is declared, and invokes it with
     * true on pageFixture. It needs createPageFixture to have run first.
     */
    private static void assignPages() throws Exception {
        var type = Class.forName(PREFIX + "screen.edit.SpreadBookEditScreen");
        var setter = type.getDeclaredMethod("setTextBoxes", boolean.class);
        setter.setAccessible(true);
        setter.invoke(pageFixture, true);
    }

    /**
     * Returns the first field with this name, walking from the given class up through its
     * superclasses, and throws NoSuchFieldException if no class declares it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                var f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void require(boolean valid, String message) {
        // AssertionError is not an Exception, so callers that catch Exception do not swallow a
        // failed check.
        if (!valid) throw new AssertionError(message);
    }

    /**
     * Test screen whose frames counter paces tick; the three boxes are created in init.
     */
    private static final class ProbeScreen extends Screen {
        AbstractWidget left;
        AbstractWidget right;
        AbstractWidget titleBox;
        long frames;

        ProbeScreen() { super(Component.literal("Scholar compatibility self-test")); }

        @Override protected void init() {
            try {
                // Lays out the boxes around the screen center. For a width of 400, x = 75, the
                // right page starts at 211 and the title box at 141, below both pages.
                int x = this.width / 2 - 125;
                left = box(x, 36, 114, 128, "Hello §cRED §lbold§r\nnext 😃 end");
                right = box(x + 136, 36, 114, 128, "Right page");
                titleBox = box(x + 66, 180, 114, 18, "Title");
                var alignment = Class.forName(PREFIX + "widget.textbox.display.HorizontalAlignment");
                // Centering the title box lets stage 6 test animation of centered text.
                textClass.getMethod("setHorizontalAlignment", alignment).invoke(titleBox, alignment.getField("CENTER").get(null));
                addRenderableWidget(left);
                addRenderableWidget(right);
                addRenderableWidget(titleBox);
                focus(left);
            } catch (Exception e) {
                throw new IllegalStateException("Scholar fixture initialization", e);
            }
        }

        /**
         * Builds a TextBox through its (Font, x, y, width, height) constructor. It parses the
         * value into a FormattedString so the § codes become formatting, uses the same color
         * whether focused or not, and moves the cursor to the end.
         */
        private AbstractWidget box(int x, int y, int width, int height, String value) throws Exception {
            var box = (AbstractWidget) textClass.getConstructor(Font.class, int.class, int.class, int.class, int.class)
                    .newInstance(this.font, x, y, width, height);
            var parsed = formattedClass.getMethod("parse", String.class).invoke(null, value);
            textClass.getMethod("setText", formattedClass).invoke(box, parsed);
            textClass.getMethod("setFontColor", int.class).invoke(box, 0xFFFFFFFF);
            textClass.getMethod("setFontUnfocusedColor", int.class).invoke(box, 0xFFFFFFFF);
            var editor = ScholarAccess.get(box, "getEditor");
            editor.getClass().getMethod("setCursorToEnd", boolean.class).invoke(editor, false);
            return box;
        }

        @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
            // Counted before drawing, so every render pass advances the pacing used by tick.
            frames++;
            g.fill(0, 0, width, height, 0xFF20242C);
            super.extractRenderState(g, mx, my, pt);
        }

        /**
         * Esc is ignored and onClose does nothing, so the user cannot dismiss the screen;
         * otherwise tick's screen check would fail.
         */
        @Override public boolean shouldCloseOnEsc() { return false; }
        @Override public void onClose() {}
    }
}
