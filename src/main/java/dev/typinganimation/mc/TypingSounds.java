/*
 * Plays short UI sounds in response to text edits and to a scripted preview sequence. Edits flow
 * from widgetEdited through edited and action. There they pass the config checks and the shared
 * rate limiter before reaching play, which picks a built-in or custom-pack event and enforces an
 * eight-voice cap. A preview plays its first step immediately, and each later tick call plays the
 * next one while the same screen stays open. The first failure stores firstError and silences all
 * playback until reloadCustomPacks clears it.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CustomSoundPackLibrary;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.SoundPreset;
import dev.typinganimation.core.TypingAnimationMod;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.TypingSoundAction;
import dev.typinganimation.core.TypingSoundFeedback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Plays the selected typing sound on the UI audio channel. */
public final class TypingSounds {
    /**
     * Built-in events indexed by preset ordinal, then action ordinal, filled once by the static
     * block below.
     */
    private static final SoundEvent[][] EVENTS = new SoundEvent[SoundPreset.values().length][TypingSoundAction.values().length];
    /**
     * Shared by every call to action: tryAcquire decides whether a sound plays, and volumeScale
     * attenuates it, both from the same millisecond timestamp.
     */
    private static final TypingSoundFeedback LIMIT = new TypingSoundFeedback();
    private static final Random RANDOM = new Random();
    /**
     * Sounds started by play, oldest first, so the cap and stopVoices can stop them in start
     * order.
     */
    private static final Deque<SoundInstance> VOICES = new ArrayDeque<>();
    /**
     * Step i of the preview plays PREVIEW[i] at PREVIEW_TIMES[i] milliseconds after previewStart;
     * for example, the BACKSPACE step is due at 370 ms.
     */
    private static final TypingSoundAction[] PREVIEW = {TypingSoundAction.KEY, TypingSoundAction.KEY,
            TypingSoundAction.SPACE, TypingSoundAction.KEY, TypingSoundAction.BACKSPACE, TypingSoundAction.KEY,
            TypingSoundAction.ENTER};
    private static final int[] PREVIEW_TIMES = {0, 80, 170, 260, 370, 470, 600};
    /**
     * Screen that was open when the preview started; null means no preview is running, and tick
     * compares it by identity.
     */
    private static Object previewOwner;
    private static SoundPreset previewPreset;
    private static String previewPack = "";
    /**
     * Per-pack event arrays indexed by action ordinal, created lazily and dropped on reload so new
     * pack contents get fresh events.
     */
    private static final Map<String, SoundEvent[]> CUSTOM_EVENTS = new HashMap<>();
    private static int previewIndex;
    private static long previewStart;
    /**
     * Once set, action, preview and tick play nothing; only reloadCustomPacks resets it.
     */
    public static Throwable firstError;
    /**
     * playedCount and the last* fields record the most recent play call for package-level
     * inspection.
     */
    static long playedCount;
    static TypingSoundAction lastAction;
    static SoundPreset lastPreset;
    static String lastCustomPack = "";
    static float lastVolume;
    static float lastPitch;
    private static long inputSerial;

    static {
        for (SoundPreset preset : SoundPreset.values()) {
            for (TypingSoundAction action : TypingSoundAction.values()) {
                // Builds a path such as typing.<lowercased preset name>.<action path> in the
                // typinganimation namespace; Locale.ROOT keeps the lowercasing independent of the
                // user's locale.
                String path = "typing." + preset.name().toLowerCase(Locale.ROOT) + "." + action.path();
                EVENTS[preset.ordinal()][action.ordinal()] = SoundEvent.createVariableRangeEvent(
                        Identifier.fromNamespaceAndPath("typinganimation", path));
            }
        }
    }

    private TypingSounds() {
    }

    private static long now() {
        // Monotonic milliseconds, so wall-clock changes cannot disturb preview timing or rate
        // limiting.
        return System.nanoTime() / 1_000_000L;
    }

    public static void widgetEdited(Object widget, String before, String after) {
        if (widget instanceof TypingStateHolder holder) {
            // The serial counts only real text changes, but edited is still called for unchanged
            // text, where classification decides whether anything plays.
            if (before != null && after != null && !before.equals(after)) inputSerial++;
            edited(before, after, holder.typinganimation$getFieldKind(), holder.typinganimation$animation().forceAnimate);
        }
    }

    /** Counts widget edits that changed the text. */
    public static long inputSerial() {
        return inputSerial;
    }

    public static void edited(String before, String after, FieldKind kind, boolean previewField) {
        action(TypingSoundFeedback.classify(before, after), kind, previewField);
    }

    public static void action(TypingSoundAction action, FieldKind kind, boolean previewField) {
        try {
            // Any non-null action cancels the preview, even if the checks below then suppress the
            // sound.
            if (action != null) previewOwner = null; // typing cancels a running preview
            TypingConfig cfg = ConfigManager.get();
            if (!TypingSoundFeedback.shouldPlay(cfg, kind, previewField, action)) return;
            if (firstError != null) return;
            long now = now();
            if (LIMIT.tryAcquire(now, cfg.adaptiveTyping))
                play(cfg.soundPreset, action, cfg, LIMIT.volumeScale(now, cfg.adaptiveTyping), cfg.customSoundPack);
        } catch (Throwable error) {
            // Errors are caught so a sound failure never breaks the text-editing path that called
            // in.
            fail(error);
        }
    }

    public static void preview(SoundPreset preset) { preview(preset, ConfigManager.get().customSoundPack); }

    public static void previewCustom(String id) { preview(ConfigManager.get().soundPreset, id); }

    /**
     * Cancels the preview, stops live voices, re-enables audio and drops cached custom events
     * before the resource reload starts; a synchronous failure becomes a failed future instead of
     * a throw.
     */
    public static CompletableFuture<Void> reloadCustomPacks() {
        try {
            previewOwner = null;
            stopVoices();
            firstError = null;
            CUSTOM_EVENTS.clear();
            return Minecraft.getInstance().reloadResourcePacks();
        } catch (Throwable error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    private static void preview(SoundPreset preset, String customPack) {
        try {
            TypingConfig cfg = ConfigManager.get();
            if (firstError != null || cfg.soundVolume <= 0.0F) return;
            Minecraft mc = Minecraft.getInstance();
            // Stopping the earlier voices first means a new preview cuts off the old one rather
            // than overlapping it.
            stopVoices(); // replace, never stack, preview sequences
            previewOwner = mc.gui.screen();
            previewPreset = preset == null ? cfg.soundPreset : preset;
            previewPack = customPack == null ? "" : customPack;
            previewIndex = 0;
            previewStart = now();
            // Only step 0 plays here; tick plays the remaining steps on schedule.
            play(previewPreset, PREVIEW[previewIndex++], cfg, 1.0F, previewPack);
        } catch (Throwable error) {
            fail(error);
        }
    }

    public static void tick() {
        // An error also ends any running preview.
        if (previewOwner == null || firstError != null) { previewOwner = null; return; }
        try {
            Minecraft mc = Minecraft.getInstance();
            // Closing or switching the screen, or muting the volume, ends the preview.
            if (mc.gui.screen() != previewOwner || ConfigManager.get().soundVolume <= 0.0F) {
                previewOwner = null;
                return;
            }
            // At most one step plays per tick, so late steps are delayed rather than skipped or
            // bunched together.
            if (previewIndex < PREVIEW.length && now() - previewStart >= PREVIEW_TIMES[previewIndex])
                play(previewPreset, PREVIEW[previewIndex++], ConfigManager.get(), 1.0F, previewPack);
            if (previewIndex >= PREVIEW.length) previewOwner = null;
        } catch (Throwable error) {
            previewOwner = null;
            fail(error);
        }
    }

    private static void play(SoundPreset preset, TypingSoundAction action, TypingConfig cfg, float volumeScale, String customPack) {
        if (preset == null || cfg.soundVolume <= 0.0F) return;
        // Clamped to 0–1; for example, volume 0.8 with scale 0.5 gives 0.4, and 1.5 with scale 1
        // gives 1.0.
        float volume = Math.max(0.0F, Math.min(1.0F, cfg.soundVolume * volumeScale));
        float pitch = Math.max(0.6F, Math.min(1.6F, cfg.soundPitch));
        // Jitter multiplies pitch by 0.96–1.04 and clamps again; for example, 1.58 × 1.04 ≈ 1.64
        // becomes 1.6.
        if (cfg.soundVariation) pitch = Math.max(0.6F, Math.min(1.6F, pitch * (0.96F + RANDOM.nextFloat() * 0.08F)));
        SimpleSoundInstance sound = SimpleSoundInstance.forUI(resolveEvent(preset, action, customPack), pitch, volume);
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        while (VOICES.size() >= 8) manager.stop(VOICES.removeFirst());
        VOICES.addLast(sound);
        manager.play(sound);
        playedCount++;
        lastAction = action;
        lastPreset = preset;
        // Records the pack only when its events were actually used.
        lastCustomPack = customPack != null && ClasspathSoundPack.customAvailable(customPack) ? customPack : "";
        lastVolume = volume;
        lastPitch = pitch;
    }

    private static SoundEvent resolveEvent(SoundPreset preset, TypingSoundAction action, String customPack) {
        // An available custom pack takes priority over the preset, and its events are built once
        // per pack id.
        if (customPack != null && ClasspathSoundPack.customAvailable(customPack))
            return CUSTOM_EVENTS.computeIfAbsent(customPack, id -> {
                SoundEvent[] events = new SoundEvent[TypingSoundAction.values().length];
                for (TypingSoundAction sampleAction : TypingSoundAction.values()) events[sampleAction.ordinal()] = createCustomEvent(id, sampleAction);
                return events;
            })[action.ordinal()];
        return EVENTS[preset.ordinal()][action.ordinal()];
    }

    private static SoundEvent createCustomEvent(String id, TypingSoundAction action) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                "typinganimation_custom", CustomSoundPackLibrary.eventPath(id, action)));
    }

    static SoundEvent event(SoundPreset preset, TypingSoundAction action) { return EVENTS[preset.ordinal()][action.ordinal()]; }

    /**
     * Clears the limiter and the recorded values and ends any preview.
     */
    static void resetTestCounters() { LIMIT.reset(); playedCount = 0; lastAction = null; lastCustomPack = ""; previewOwner = null; }

    private static void stopVoices() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        while (!VOICES.isEmpty()) manager.stop(VOICES.removeFirst());
    }

    private static void fail(Throwable error) {
        previewOwner = null;
        // Only the first failure is stored and logged; later ones just cancel the preview.
        if (firstError == null) {
            firstError = error;
            TypingAnimationMod.LOGGER.warn("[typinganimation] Typing audio disabled after playback failure", error);
        }
    }
}
