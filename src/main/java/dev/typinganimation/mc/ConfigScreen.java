package dev.typinganimation.mc;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CursorColor;
import dev.typinganimation.core.CursorStyle;
import dev.typinganimation.core.CustomSoundPackLibrary;
import dev.typinganimation.core.Easing;
import dev.typinganimation.core.FieldKind;
import dev.typinganimation.core.RemoveStyle;
import dev.typinganimation.core.SoundPreset;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.VisualPreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's settings. The first visit asks for simple or advanced mode: simple shows one page of
 * the main switches, the visual preset and the sound; advanced spreads every option over four
 * pages, and every page has a box to try them in. Controls edit the live config, which is clamped
 * and saved when the screen is left.
 */
public final class ConfigScreen extends Screen {
    private static final String PREFIX = "typinganimation.config.";
    private static final String[] PAGES = {"general", "animation", "cursor", "sound"};
    private static final Boolean[] SWITCH = {false, true};

    private final Screen parent;
    /** Edit boxes draw no label of their own, so their names are drawn beside them. */
    private final List<Label> labels = new ArrayList<>();
    /** The one live instance, so a rebuild also shows what a library screen applied to it. */
    private final TypingConfig cfg = ConfigManager.get();
    private Button presetButton;
    private boolean choosingMode;
    private int page;
    private int slot;
    private int top;

    public ConfigScreen(Screen parent) {
        super(option("title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        labels.clear();
        presetButton = null;
        slot = 0;
        int left = width / 2 - 155;
        choosingMode = !cfg.settingsModeChosen;
        if (choosingMode) {
            // First run: the choice is remembered and can be changed later with the mode button.
            addRenderableWidget(Button.builder(option("mode.simple"), b -> chooseMode(false))
                    .bounds(left, height / 2, 150, 20).build());
            addRenderableWidget(Button.builder(option("mode.advanced"), b -> chooseMode(true))
                    .bounds(left + 160, height / 2, 150, 20).build());
            return;
        }
        if (cfg.advancedSettings) {
            for (int i = 0; i < PAGES.length; i++) {
                int index = i;
                Button tab = addRenderableWidget(Button.builder(option("page." + PAGES[i]), b -> {
                    page = index;
                    rebuild();
                }).bounds(left + i * 78, 20, 76, 20).build());
                // The open page's tab is shown pressed.
                tab.active = i != page;
            }
            top = 44;
            switch (page) {
                case 0 -> generalPage();
                case 1 -> animationPage();
                case 2 -> cursorPage();
                default -> soundPage();
            }
        } else {
            top = 24;
            simplePage();
        }
        previewBox();
        addRenderableWidget(Button.builder(value(option("mode"), option("mode."
                + (cfg.advancedSettings ? "advanced" : "simple"))), b -> {
            cfg.advancedSettings = !cfg.advancedSettings;
            rebuild();
        }).bounds(left, height - 26, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 160, height - 26, 150, 20).build());
    }

    private void simplePage() {
        toggle(option("enabled"), () -> cfg.enabled, v -> cfg.enabled = v);
        toggle(option("typingSounds"), () -> cfg.typingSounds, v -> cfg.typingSounds = v);
        kindToggles();
        visualPreset();
        presetLibrary();
        soundPreset();
        preview();
        field("soundVolume", cfg.soundVolume, t -> cfg.soundVolume = Float.parseFloat(t));
        soundLibrary();
    }

    private void generalPage() {
        toggle(option("enabled"), () -> cfg.enabled, v -> cfg.enabled = v);
        toggle(option("onlyWhenFocused"), () -> cfg.onlyWhenFocused, v -> cfg.onlyWhenFocused = v);
        kindToggles();
        // Hiding the button is only offered while Mod Menu or native settings lead here too; the
        // title screen's options keep it either way, so it may always be hidden in game.
        if (ConfigAccess.canHideOptionsButton()) {
            toggle(option("optionsButton"), () -> cfg.optionsButton, v -> cfg.optionsButton = v);
        }
        toggle(option("pauseOptionsButton"), () -> cfg.pauseOptionsButton, v -> cfg.pauseOptionsButton = v);
    }

    private void animationPage() {
        visualPreset();
        presetLibrary();
        choice(option("appearStyle"), AppearStyle.values(), () -> cfg.appearStyle, v -> cfg.appearStyle = v,
                v -> key("appear", v));
        choice(option("removeStyle"), RemoveStyle.values(), () -> cfg.removeStyle, v -> cfg.removeStyle = v,
                v -> key("remove", v));
        choice(option("easing"), Easing.values(), () -> cfg.easing, v -> cfg.easing = v, v -> key("easing", v));
        toggle(option("smoothReflow"), () -> cfg.smoothReflow, v -> cfg.smoothReflow = v);
        field("durationMs", cfg.durationMs, t -> cfg.durationMs = Integer.parseInt(t));
        field("removeDurationMs", cfg.removeDurationMs, t -> cfg.removeDurationMs = Integer.parseInt(t));
        field("intensity", cfg.intensity, t -> cfg.intensity = Float.parseFloat(t));
        field("removeIntensity", cfg.removeIntensity, t -> cfg.removeIntensity = Float.parseFloat(t));
        field("staggerMs", cfg.staggerMs, t -> cfg.staggerMs = Integer.parseInt(t));
        field("maxStaggerMs", cfg.maxStaggerMs, t -> cfg.maxStaggerMs = Integer.parseInt(t));
        field("glideMs", cfg.glideMs, t -> cfg.glideMs = Integer.parseInt(t));
    }

    private void cursorPage() {
        choice(option("cursorStyle"), CursorStyle.values(), () -> cfg.cursorStyle, v -> cfg.cursorStyle = v,
                CursorStyle::translationKey);
        choice(option("cursorColor"), CursorColor.values(), () -> cfg.cursorColor, v -> cfg.cursorColor = v,
                CursorColor::translationKey);
        toggle(option("cursorCustomColor"), () -> cfg.cursorCustomColor, v -> cfg.cursorCustomColor = v);
        field("cursorHexColor", cfg.cursorHexColor, t -> cfg.cursorHexColor = t);
        field("cursorWidth", cfg.cursorWidth, t -> cfg.cursorWidth = Integer.parseInt(t));
        field("cursorBlinkMs", cfg.cursorBlinkMs, t -> cfg.cursorBlinkMs = Integer.parseInt(t));
        toggle(option("cursorSoftBlink"), () -> cfg.cursorSoftBlink, v -> cfg.cursorSoftBlink = v);
        toggle(option("cursorKeepVisibleWhileTyping"), () -> cfg.cursorKeepVisibleWhileTyping,
                v -> cfg.cursorKeepVisibleWhileTyping = v);
        toggle(option("smoothCursor"), () -> cfg.smoothCursor, v -> cfg.smoothCursor = v);
        field("cursorGlideMs", cfg.cursorGlideMs, t -> cfg.cursorGlideMs = Integer.parseInt(t));
    }

    private void soundPage() {
        toggle(option("typingSounds"), () -> cfg.typingSounds, v -> cfg.typingSounds = v);
        soundPreset();
        preview();
        soundLibrary();
        field("soundVolume", cfg.soundVolume, t -> cfg.soundVolume = Float.parseFloat(t));
        field("soundPitch", cfg.soundPitch, t -> cfg.soundPitch = Float.parseFloat(t));
        toggle(option("soundVariation"), () -> cfg.soundVariation, v -> cfg.soundVariation = v);
        toggle(option("adaptiveTyping"), () -> cfg.adaptiveTyping, v -> cfg.adaptiveTyping = v);
        toggle(option("soundOnDelete"), () -> cfg.soundOnDelete, v -> cfg.soundOnDelete = v);
        toggle(option("soundOnEnter"), () -> cfg.soundOnEnter, v -> cfg.soundOnEnter = v);
    }

    /** One switch per field kind, named after the kind. */
    private void kindToggles() {
        toggle(kind(FieldKind.CHAT), () -> cfg.animateChat, v -> cfg.animateChat = v);
        toggle(kind(FieldKind.OTHER), () -> cfg.animateOtherFields, v -> cfg.animateOtherFields = v);
        toggle(kind(FieldKind.MULTILINE), () -> cfg.animateMultiline, v -> cfg.animateMultiline = v);
        toggle(kind(FieldKind.SIGN), () -> cfg.animateSigns, v -> cfg.animateSigns = v);
    }

    /**
     * Cycles the built-in presets from the one the settings match, or from the first when they
     * match none ("custom").
     */
    private void visualPreset() {
        presetButton = choice(option("visualPreset"), VisualPreset.values(), () -> VisualPreset.match(cfg),
                v -> v.applyTo(cfg), ConfigScreen::presetKey);
    }

    private static String presetKey(VisualPreset preset) {
        return preset == null ? PREFIX + "custom" : preset.translationKey();
    }

    private void soundPreset() {
        choice(option("soundPreset"), SoundPreset.values(), () -> cfg.soundPreset, v -> cfg.soundPreset = v,
                SoundPreset::translationKey);
    }

    private void preview() {
        button(option("preview"), b -> TypingSounds.preview(cfg.soundPreset));
    }

    /**
     * A box to try the chosen look and sound in, on every page: it animates and plays whatever the
     * per-kind switches say, as long as the mod is on.
     */
    private void previewBox() {
        EditBox box = new EditBox(font, slotX(), slotY(), 150, 20, option("previewField"));
        box.setTooltip(Tooltip.create(option("previewHint")));
        ((TypingStateHolder) box).typinganimation$animation().forceAnimate = true;
        addRenderableWidget(box);
    }

    private void presetLibrary() {
        button(option("presetLibrary"), b -> minecraft.gui.setScreen(new StyleLibraryScreen(this, false)));
    }

    /** Names the pack in use; an id the library no longer has plays the built-in sounds. */
    private void soundLibrary() {
        CustomSoundPackLibrary.Pack pack = cfg.customSoundPack.isEmpty() ? null
                : CustomSoundPackLibrary.defaultLibrary().find(cfg.customSoundPack);
        Component name = pack == null ? option("builtInSounds") : Component.literal(pack.name());
        button(value(option("soundLibrary"), name), b -> minecraft.gui.setScreen(new StyleLibraryScreen(this, true)));
    }

    /**
     * A button that steps through `values`; an unknown current value (indexOf -1) steps to the
     * first. Every visible label may depend on the change, so the widgets are rebuilt.
     */
    private <T> Button choice(Component name, T[] values, Supplier<T> get, Consumer<T> set, Function<T, String> valueKey) {
        return button(value(name, Component.translatable(valueKey.apply(get.get()))), b -> {
            set.accept(values[(Arrays.asList(values).indexOf(get.get()) + 1) % values.length]);
            rebuild();
        });
    }

    private void toggle(Component name, Supplier<Boolean> get, Consumer<Boolean> set) {
        choice(name, SWITCH, get, set, v -> PREFIX + (v ? "on" : "off"));
    }

    /**
     * An edit box for a number or the hex colour. Text that does not parse keeps the last valid
     * value; out-of-range values are clamped when the screen closes.
     */
    private void field(String key, Object current, Consumer<String> set) {
        int x = slotX();
        int y = slotY();
        Component name = option(key);
        EditBox box = new EditBox(font, x + 100, y, 50, 20, name);
        box.setMaxLength(7);
        box.setValue(String.valueOf(current));
        box.setResponder(text -> {
            try {
                set.accept(text.trim());
            } catch (NumberFormatException e) {
                return;
            }
            // Typing may make the settings match a preset, or stop matching one.
            if (presetButton != null) {
                presetButton.setMessage(value(option("visualPreset"), Component.translatable(presetKey(VisualPreset.match(cfg)))));
            }
        });
        addRenderableWidget(box);
        labels.add(new Label(name, x, y + 6));
    }

    private Button button(Component message, Button.OnPress press) {
        int x = slotX();
        int y = slotY();
        return addRenderableWidget(Button.builder(message, press).bounds(x, y, 150, 20).build());
    }

    /** Slots fill two columns of 150 pixels, row by row, 24 pixels apart. */
    private int slotX() {
        return width / 2 - 155 + (slot % 2) * 160;
    }

    private int slotY() {
        return top + (slot++ / 2) * 24;
    }

    private void chooseMode(boolean advanced) {
        cfg.advancedSettings = advanced;
        cfg.settingsModeChosen = true;
        rebuild();
    }

    private static Component option(String key) {
        return Component.translatable(PREFIX + key);
    }

    private static Component value(Component name, Component value) {
        return Component.translatable(PREFIX + "value", name.getString(), value.getString());
    }

    /** Keys of the enums without a translationKey(), in the same form, e.g. "typinganimation.appear.pop". */
    private static String key(String group, Enum<?> value) {
        return "typinganimation." + group + "." + value.name().toLowerCase(Locale.ROOT);
    }

    private static Component kind(FieldKind kind) {
        return Component.translatable(key("field", kind));
    }

    /** Rebuilds the widgets from the live config, which a library screen may have changed. */
    void refreshFromLibrary() {
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        init();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 6, 0xFFFFFFFF);
        if (choosingMode) graphics.centeredText(font, option("chooseMode"), width / 2, height / 2 - 20, 0xFFCCCCCC);
        for (Label label : labels) graphics.text(font, label.name(), label.x(), label.y(), 0xFFCCCCCC);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Runs whenever the screen is left, also for a library screen; edit boxes accept any
        // number, so the config is clamped before it is written.
        cfg.clamp();
        ConfigManager.save();
    }

    private record Label(Component name, int x, int y) {
    }
}
