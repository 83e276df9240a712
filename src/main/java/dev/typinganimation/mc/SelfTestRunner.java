package dev.typinganimation.mc;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorColor;
import dev.typinganimation.core.CursorStyle;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Runs the in-game checks one after another when {@code -Dtypinganimation.selfTest=true}: one step
 * per client tick, each after at least one frame rendered since the step before, so every check
 * sees the rendering its last action set off. Prints one result line per check, then stops the
 * client, with exit status 1 when any check failed.
 */
public final class SelfTestRunner {
    /** Returns false to be asked again after the next rendered frame. */
    private interface Step {
        boolean run() throws Exception;
    }

    private interface Action {
        void run() throws Exception;
    }

    /** The steps end with the check's own cleanup; abort runs instead whenever a step fails. */
    private record Check(String name, BooleanSupplier available, Runnable abort, List<Step> steps) {
    }

    private static final BooleanSupplier ALWAYS = () -> true;
    /** Polls a waiting step may take (one a tick, about 20 seconds) before its check fails. */
    private static final int STEP_TIMEOUT = 400;
    private static final int CURSOR_THICKNESS = 2;

    private static long frames;
    private static long stepFrame;
    private static List<Check> checks;
    private static int current;
    private static int step;
    private static int waited;
    private static int failures;

    // The runner's own state for the sign, cursor and sound-pack checks.
    private static TypingConfig previousConfig;
    private static Screen previousScreen;
    private static Screen screen;
    private static long mark;
    private static CursorPixelProbe cursorProbe;
    private static CompletableFuture<Void> reload;

    private SelfTestRunner() {
    }

    /** Called by the game after each rendered frame. */
    public static void frameRendered() {
        frames++;
    }

    static void start() {
        TypingAnimationMod.LOGGER.info("[typinganimation] self-test starting");
        checks = List.of(
                new Check("book", ALWAYS, BookSelfTest::cleanup, List.of(
                        act(BookSelfTest::prepare), BookSelfTest::pageRendered, act(BookSelfTest::typePage),
                        act(BookSelfTest::verifyTyping), act(BookSelfTest::deletePageCharacter),
                        act(BookSelfTest::verifyDeletionAndNextPage), pageRest("Two"),
                        // "" and "Two!" lie between "Two" and the wrapped page; one PageUp turns back.
                        act(() -> BookSelfTest.nextPage("")), pageRest(""),
                        act(() -> BookSelfTest.nextPage("Two!")), pageRest("Two!"),
                        act(() -> BookSelfTest.previousPage("")), pageRest(""),
                        act(() -> BookSelfTest.nextPage("Two!")), pageRest("Two!"),
                        act(() -> BookSelfTest.nextPage(BookSelfTest.WRAPPED_PAGE)),
                        act(BookSelfTest::verifyWrappedPageAndType), act(BookSelfTest::verifyWrappedTypingAndLimit),
                        BookSelfTest::titleRendered, act(BookSelfTest::typeTitle),
                        act(BookSelfTest::verifyTitleAndReturn), act(BookSelfTest::cleanup))),
                sign("sign", false),
                sign("hanging-sign", true),
                cursor(CursorStyle.BAR),
                cursor(CursorStyle.UNDERLINE),
                cursor(CursorStyle.BLOCK),
                new Check("sound-pack", ALWAYS, CustomSoundPackProbe::abort, List.of(
                        act(() -> reload = CustomSoundPackProbe.prepare()), SelfTestRunner::reloaded,
                        act(CustomSoundPackProbe::verifyLoadedAndPlay),
                        act(() -> reload = CustomSoundPackProbe.cleanup()), SelfTestRunner::reloaded)),
                new Check("style-library", ALWAYS, StyleLibraryUiProbe::abort, List.of(
                        act(StyleLibraryUiProbe::prepare), act(StyleLibraryUiProbe::verifyActions),
                        act(StyleLibraryUiProbe::cleanup))),
                new Check("better-command", BetterCommandCompatibilityProbe::available,
                        BetterCommandCompatibilityProbe::abort, List.of(act(BetterCommandCompatibilityProbe::prepare),
                        BetterCommandCompatibilityProbe::tick, act(BetterCommandCompatibilityProbe::cleanup))),
                new Check("scholar", ScholarCompatibilityProbe::available, ScholarCompatibilityProbe::abort, List.of(
                        act(ScholarCompatibilityProbe::prepare), ScholarCompatibilityProbe::tick,
                        act(ScholarCompatibilityProbe::cleanup))));
    }

    /** Once per client tick; does nothing unless started, or until a frame has been rendered since the last step. */
    static void tick() {
        if (checks == null || frames == stepFrame) return;
        stepFrame = frames;
        Check check = checks.get(current);
        try {
            if (step == 0 && !check.available().getAsBoolean()) {
                finish(check, "SKIP: not available");
            } else if (check.steps().get(step).run()) {
                waited = 0;
                if (++step == check.steps().size()) finish(check, "PASS");
            } else if (++waited > STEP_TIMEOUT) {
                throw new AssertionError("step " + (step + 1) + " still waiting after " + STEP_TIMEOUT + " ticks");
            }
        } catch (Throwable failure) {
            failures++;
            Throwable cause = failure;
            while ((cause instanceof CompletionException || cause instanceof InvocationTargetException)
                    && cause.getCause() != null) cause = cause.getCause();
            if (!(cause instanceof AssertionError)) {
                TypingAnimationMod.LOGGER.warn("[typinganimation] self-test {} failed at step {}", check.name(), step + 1, cause);
            }
            try {
                check.abort().run();
            } catch (Throwable abortFailure) {
                TypingAnimationMod.LOGGER.warn("[typinganimation] self-test {} abort failed", check.name(), abortFailure);
            }
            finish(check, "FAIL: " + (cause instanceof AssertionError && cause.getMessage() != null
                    ? cause.getMessage() : cause.toString()));
        }
    }

    private static void finish(Check check, String result) {
        TypingAnimationMod.LOGGER.info("[typinganimation] self-test {}: {}", check.name(), result);
        step = 0;
        waited = 0;
        if (++current < checks.size()) return;
        checks = null;
        TypingAnimationMod.LOGGER.info("[typinganimation] self-test finished: {} failed", failures);
        // The game's own stop always ends with status 0.
        if (failures > 0) System.exit(1);
        Minecraft.getInstance().stop();
    }

    private static Step act(Action action) {
        return () -> {
            action.run();
            return true;
        };
    }

    private static Step pageRest(String expected) {
        return act(() -> BookSelfTest.verifyPageRest(expected));
    }

    /** True once the counter stayed the same across a rendered frame, e.g. when a caret glide has ended. */
    private static Step settled(LongSupplier counter) {
        long[] last = {-1};
        return () -> last[0] == (last[0] = counter.getAsLong());
    }

    private static boolean reloaded() {
        if (!reload.isDone()) return false;
        reload.join();
        return true;
    }

    /**
     * Typing animates, backspace leaves ghosts, and Left and Down glide the caret. Each move waits
     * for the previous glide to end, so only the new move can grow the glide counters.
     */
    private static Check sign(String name, boolean hanging) {
        return new Check(name, ALWAYS, SelfTestRunner::restore, List.of(
                act(() -> {
                    save();
                    TypingConfig cfg = ConfigManager.get();
                    cfg.enabled = true;
                    cfg.animateSigns = true;
                    cfg.appearStyle = AppearStyle.POP;
                    cfg.removeStyle = RemoveStyle.FALL;
                    cfg.durationMs = 1_000;
                    cfg.removeDurationMs = 1_000;
                    cfg.smoothCursor = true;
                    cfg.cursorGlideMs = 300;
                    show(SignSelfTest.create(hanging));
                }),
                () -> sign().frames >= 3,
                act(() -> {
                    mark = sign().animatedFrames;
                    SignSelfTest.type(screen, 'H');
                    SignSelfTest.type(screen, 'i');
                    require("Hi".equals(signHolder().typinganimation$signMessage(0)), "Sign rejected typing");
                }),
                act(() -> require(sign().animatedFrames > mark, "Sign typing did not animate")),
                settled(() -> sign().caretGlides),
                act(() -> {
                    mark = sign().caretGlides;
                    SignSelfTest.left(screen);
                }),
                act(() -> {
                    require(sign().caretGlides > mark, "Sign caret did not glide after Left");
                    mark = sign().ghostFrames;
                    SignSelfTest.backspace(screen);
                    // Left put the cursor between 'H' and 'i'.
                    require("i".equals(signHolder().typinganimation$signMessage(0)),
                            "Sign backspace after Left deleted the wrong character");
                }),
                act(() -> require(sign().ghostFrames > mark, "Sign deletion did not leave a ghost")),
                settled(() -> sign().caretGlides),
                act(() -> {
                    mark = sign().verticalCaretGlides;
                    SignSelfTest.down(screen);
                    require(signHolder().typinganimation$signLine() == 1, "Down did not move to the next sign line");
                }),
                act(() -> require(sign().verticalCaretGlides > mark, "Sign caret did not glide down")),
                act(SelfTestRunner::restore)));
    }

    /** A red cursor of the given style after the one character of a focused box near the screen's corner. */
    private static Check cursor(CursorStyle style) {
        return new Check("cursor-" + style.name().toLowerCase(Locale.ROOT), ALWAYS, SelfTestRunner::restore, List.of(
                act(() -> {
                    save();
                    TypingConfig cfg = ConfigManager.get();
                    cfg.enabled = true;
                    cfg.animateOtherFields = true;
                    cfg.cursorStyle = style;
                    cfg.cursorWidth = CURSOR_THICKNESS;
                    cfg.cursorColor = CursorColor.RED;
                    cfg.cursorCustomColor = false;
                    cfg.cursorSoftBlink = false;
                    Minecraft mc = Minecraft.getInstance();
                    EditBox box = new EditBox(mc.font, 20, 20, 100, 20, Component.literal("Cursor"));
                    box.setValue("a");
                    show(new Screen(Component.literal("Cursor self-test")) {
                        @Override
                        protected void init() {
                            addRenderableWidget(box);
                            setFocused(box);
                        }
                    });
                    cursorProbe = new CursorPixelProbe(mc, box, style, CURSOR_THICKNESS);
                }),
                () -> cursorProbe.poll(),
                act(SelfTestRunner::restore)));
    }

    private static void save() {
        previousConfig = ConfigManager.get().copy();
        previousScreen = Minecraft.getInstance().gui.screen();
    }

    private static void show(Screen shown) {
        screen = shown;
        Minecraft.getInstance().gui.setScreen(shown);
    }

    /** Safe after a partial run: does nothing unless save ran. */
    private static void restore() {
        if (previousConfig == null) return;
        ConfigManager.get().copyFrom(previousConfig);
        Minecraft.getInstance().gui.setScreen(previousScreen);
        previousConfig = null;
        previousScreen = null;
        screen = null;
        cursorProbe = null;
    }

    private static SignStateHolder signHolder() {
        return (SignStateHolder) screen;
    }

    private static SignAnimation sign() {
        return signHolder().typinganimation$signAnimation();
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
