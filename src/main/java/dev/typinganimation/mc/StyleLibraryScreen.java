/*
 * A Minecraft screen that manages either saved style presets or custom sound packs, depending on
 * the flag passed at construction. init lays out a selector button that cycles through the current
 * list, a name box (hidden in sound mode), a path box and a grid of action buttons. Each action
 * writes its outcome to a status line drawn under the grid. Selection, typed name and typed path
 * live in fields, so they survive init being run again on resize. Sound imports and deletes start
 * an asynchronous reload that disables every control until it finishes on the client thread;
 * closing returns to the parent screen and asks it to refresh.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CustomSoundPackLibrary;
import dev.typinganimation.core.UserPresetLibrary;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class StyleLibraryScreen extends Screen {
    /**
     * Shared start of every translation key used here, so a key such as "save" resolves to PREFIX
     * + "save".
     */
    private static final String PREFIX = "typinganimation.config.library.";

    private final ConfigScreen parent;
    /**
     * True puts the screen in sound pack mode; false puts it in preset mode.
     */
    private final boolean sounds;
    private final UserPresetLibrary presets = UserPresetLibrary.current();
    private final CustomSoundPackLibrary soundPacks = CustomSoundPackLibrary.defaultLibrary();
    /**
     * In sound mode names and soundIds are parallel lists: index 0 is the translated built-in
     * label with id "", and each pack follows at the same index in both lists. In preset mode only
     * names is filled.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> soundIds = new ArrayList<>();
    /**
     * Keyed by action key in insertion order and rebuilt on each init; the reload code and
     * actionButton look buttons up here.
     */
    private final Map<String, Button> actions = new LinkedHashMap<>();

    /**
     * A preset name or a sound pack id; "" means the built-in sounds or that no preset exists.
     */
    private String selected = "";
    /**
     * Mirrors of the edit boxes, kept outside the widgets because init builds new boxes and
     * refills them from these values.
     */
    private String enteredName = "";
    private String enteredPath = "";

    private EditBox nameInput;
    private EditBox pathInput;
    private Button selector;
    private Button backButton;
    private Component status = Component.empty();
    /**
     * True while a sound reload runs; it blocks actions, cycling, file drops and closing.
     */
    private boolean reloading;
    /**
     * Set by a first delete press; any other action, a cycle or a drop clears it, so only two
     * delete presses in a row delete.
     */
    private boolean deleteArmed;
    /**
     * Y of the top of the 236-pixel-tall layout block; every widget and label is placed relative
     * to it.
     */
    private int top;

    public StyleLibraryScreen(ConfigScreen parent, boolean sounds) {
        super(Component.translatable(PREFIX + (sounds ? "sounds" : "presets")));
        this.parent = parent;
        this.sounds = sounds;
        // Sound mode starts on the configured pack; refreshNames falls back to "" if that id is no
        // longer in the library.
        if (sounds) selected = ConfigManager.get().customSoundPack;
    }

    @Override
    protected void init() {
        // Centers the 310-pixel-wide column.
        int left = width / 2 - 155;
        // For example, height 240 gives top (240 - 236) / 2 = 2; screens shorter than 236 pixels
        // clamp to 0.
        top = Math.max(0, (height - 236) / 2);
        // Must run before the selector is built so selectionLabel reads the current list.
        refreshNames();

        selector = addRenderableWidget(Button.builder(selectionLabel(), b -> cycle())
                .bounds(left, top + 20, 310, 20).build());

        nameInput = new EditBox(font, left, top + 56, 310, 20, Component.translatable(PREFIX + "name"));
        nameInput.setMaxLength(UserPresetLibrary.MAX_NAME_LENGTH);
        nameInput.setValue(enteredName);
        nameInput.setResponder(value -> enteredName = value);
        // The name box is still created in sound mode so the fixed layout stays the same; it is
        // only hidden.
        nameInput.visible = !sounds;
        addRenderableWidget(nameInput);

        pathInput = new EditBox(font, left, top + 92, 310, 20, Component.translatable(PREFIX + "path"));
        pathInput.setMaxLength(2048);
        pathInput.setValue(enteredPath);
        pathInput.setResponder(value -> enteredPath = value);
        pathInput.setTooltip(Tooltip.create(Component.translatable(sounds
                ? PREFIX + "soundPathHint" : PREFIX + "pathHint")));
        addRenderableWidget(pathInput);

        // init runs again after a resize, so the map is cleared before the new buttons are
        // registered.
        actions.clear();
        if (sounds) {
            action("use", 0, 0, this::useSound);
            action("preview", 1, 0, this::previewSound);
            action("import", 2, 0, this::importSound);
            action("delete", 0, 1, this::deleteSound);
        } else {
            // Save stores the live config under the typed name.
            action("save", 0, 0, () -> report(presets.save(enteredName, ConfigManager.get())));
            action("apply", 1, 0, this::applyPreset);
            action("duplicate", 2, 0, () -> report(presets.duplicate(selected, enteredName)));
            action("rename", 0, 1, () -> report(presets.rename(selected, enteredName)));
            action("import", 1, 1, this::importPreset);
            action("export", 2, 1, this::exportPreset);
            action("delete", 0, 2, this::deletePreset);
        }

        // Sits in the third column of the third grid row: left + 2 * 102 and top + 118 + 2 * 24 =
        // top + 166.
        backButton = addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(left + 204, top + 166, 106, 20).build());
        if (sounds) setInitialFocus(pathInput);
        else setInitialFocus(nameInput);
    }

    /**
     * Column steps of 102 and row steps of 24 with 98 by 20 buttons leave a 4-pixel gap. A
     * RuntimeException from the action, such as Path.of rejecting the typed text, becomes the
     * invalidPath status. Because active mirrors reloading, a re-init during a reload keeps the
     * new buttons disabled.
     */
    private void action(String key, int column, int row, Runnable run) {
        Button button = Button.builder(Component.translatable(PREFIX + key), b -> {
            if (reloading) return;
            if (!key.equals("delete")) deleteArmed = false;
            try {
                run.run();
            } catch (RuntimeException e) {
                status = Component.translatable(PREFIX + "invalidPath");
            }
        }).bounds(width / 2 - 155 + column * 102, top + 118 + row * 24, 98, 20).build();
        button.active = !reloading;
        actions.put(key, addRenderableWidget(button));
    }

    /**
     * Rebuilds the lists from the libraries and repairs a selection that no longer exists. In
     * preset mode the fallback is the first name, or "" when the list is empty.
     */
    private void refreshNames() {
        names.clear();
        soundIds.clear();
        if (sounds) {
            names.add(Component.translatable(PREFIX + "builtIn").getString());
            soundIds.add("");
            for (CustomSoundPackLibrary.Pack pack : soundPacks.list()) {
                names.add(pack.name());
                soundIds.add(pack.id());
            }
            if (!soundIds.contains(selected)) selected = "";
        } else {
            names.addAll(presets.list());
            if (!names.contains(selected)) selected = names.isEmpty() ? "" : names.get(0);
        }
        // The selector is still null during the first init.
        if (selector != null) selector.setMessage(selectionLabel());
    }

    /**
     * A missing id gives indexOf -1, which Math.max turns into 0, so the built-in label is shown.
     */
    private Component selectionLabel() {
        if (sounds) {
            int index = soundIds.indexOf(selected);
            return Component.translatable(PREFIX + "selected", names.isEmpty() ? "" : names.get(Math.max(0, index)));
        }
        return selected.isEmpty()
                ? Component.translatable(PREFIX + "empty")
                : Component.translatable(PREFIX + "selected", selected);
    }

    /**
     * Advances with wraparound: with three presets and the third selected, (2 + 1) % 3 = 0. An
     * unknown selection has index -1 and lands on 0. In preset mode the name box is filled with
     * the new selection so rename and duplicate start from it.
     */
    private void cycle() {
        if (reloading || names.isEmpty()) return;
        deleteArmed = false;
        if (sounds) selected = soundIds.get((soundIds.indexOf(selected) + 1) % soundIds.size());
        else {
            selected = names.get((names.indexOf(selected) + 1) % names.size());
            enteredName = selected;
            nameInput.setValue(enteredName);
        }
        selector.setMessage(selectionLabel());
    }

    private void report(UserPresetLibrary.Result result) {
        // The status key comes from the lowercased enum name; a status named NOT_FOUND would read
        // PREFIX + "result.not_found".
        status = Component.translatable(PREFIX + "result." + result.status().name().toLowerCase(Locale.ROOT));
        if (result.ok() && result.name() != null && !result.name().isEmpty()) {
            selected = result.name();
            enteredName = selected;
            nameInput.setValue(selected);
        }
        // Runs even on failure so the list matches the library after any attempt.
        refreshNames();
    }

    /**
     * On success the preset has been written into the live config. The config is then made
     * reachable and saved, and the screen closes. On failure the screen stays open with the status
     * shown.
     */
    private void applyPreset() {
        UserPresetLibrary.Result result = presets.apply(selected, ConfigManager.get());
        report(result);
        if (result.ok()) {
            ConfigAccess.ensureReachable();
            ConfigManager.save();
            onClose();
        }
    }

    /**
     * Strips one pair of surrounding double quotes, so "\"my style.json\"" becomes my style.json.
     * The length check stops a lone quote from being taken as a pair.
     */
    private Path chosenPath() {
        String value = enteredPath.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return Path.of(value);
    }

    private void importPreset() {
        if (enteredPath.isBlank()) {
            status = Component.translatable(PREFIX + "pathRequired");
            return;
        }
        report(presets.importFile(chosenPath()));
    }

    /**
     * A blank path exports into the library directory. Characters other than letters, digits,
     * space, dot, underscore and hyphen are replaced with underscores, so "a/b" becomes a_b.json.
     * After success the path box shows the path actually written.
     */
    private void exportPreset() {
        Path destination = enteredPath.isBlank()
                ? presets.directory().resolve(selected.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".json")
                : chosenPath();
        UserPresetLibrary.Result result = presets.exportFile(selected, destination);
        report(result);
        if (result.ok() && result.path() != null) {
            enteredPath = result.path().toString();
            pathInput.setValue(enteredPath);
        }
    }

    /**
     * The choice is saved at once, not when the screen closes.
     */
    private void useSound() {
        ConfigManager.get().customSoundPack = selected;
        ConfigManager.save();
        status = Component.translatable(PREFIX + "used");
    }

    private void previewSound() {
        TypingSounds.previewCustom(selected);
        status = Component.translatable(PREFIX + "previewing");
    }

    /**
     * On success the new pack is selected and the sound reload starts; on failure the library's
     * message is appended to the status key.
     */
    private void importSound() {
        if (enteredPath.isBlank()) {
            status = Component.translatable(PREFIX + "pathRequired");
            return;
        }
        CustomSoundPackLibrary.Result result = soundPacks.importPack(chosenPath());
        if (result.success()) {
            if (result.pack() != null) selected = result.pack().id();
            refreshNames();
            reloadSounds();
        } else status = Component.translatable(PREFIX + "soundResult." + result.message());
    }

    private void deletePreset() {
        if (!confirmDelete()) return;
        report(presets.delete(selected));
    }

    private boolean confirmDelete() {
        if (!deleteArmed) {
            deleteArmed = true;
            status = Component.translatable(PREFIX + "confirmDelete");
            return false;
        }
        deleteArmed = false;
        return true;
    }

    /**
     * The built-in entry (id "") is refused before confirmation, so it never arms delete. If the
     * deleted pack was the active one, the config falls back to the built-in sounds.
     */
    private void deleteSound() {
        if (selected.isEmpty()) {
            status = Component.translatable(PREFIX + "builtInProtected");
            return;
        }
        if (!confirmDelete()) return;
        CustomSoundPackLibrary.Result result = soundPacks.deletePack(selected);
        if (result.success()) {
            if (selected.equals(ConfigManager.get().customSoundPack)) {
                ConfigManager.get().customSoundPack = "";
                ConfigManager.save();
            }
            selected = "";
            refreshNames();
            reloadSounds();
        } else status = Component.translatable(PREFIX + "soundResult." + result.message());
    }

    /**
     * Disables every control, then re-enables them through minecraft.execute so widget changes
     * happen on the client thread. After a failed reload use and preview stay disabled while the
     * rest become usable again.
     */
    private void reloadSounds() {
        reloading = true;
        status = Component.translatable(PREFIX + "reloading");
        selector.active = false;
        backButton.active = false;
        for (Button action : actions.values()) action.active = false;
        TypingSounds.reloadCustomPacks().whenComplete((nothing, failure) -> minecraft.execute(() -> {
            reloading = false;
            selector.active = true;
            backButton.active = true;
            for (Map.Entry<String, Button> action : actions.entrySet()) {
                action.getValue().active = failure == null
                        || (!action.getKey().equals("use") && !action.getKey().equals("preview"));
            }
            status = Component.translatable(PREFIX + (failure == null ? "ready" : "reloadFailed"));
        }));
    }

    /**
     * Draws the title, field labels and the status wrapped to 310 pixels. Lines start at top + 196
     * and step by 10, and drawing stops once a line would begin below top + 226, so at most four
     * lines (196, 206, 216, 226) appear.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, top + 6, 0xFFFFFFFF);
        if (!sounds) graphics.text(font, Component.translatable(PREFIX + "name"), width / 2 - 155, top + 45, 0xFFCCCCCC);
        else graphics.centeredText(font, Component.translatable(PREFIX + "soundHint"), width / 2, top + 56, 0xFFCCCCCC);
        graphics.text(font, Component.translatable(PREFIX + "path"), width / 2 - 155, top + 81, 0xFFCCCCCC);
        int lineY = top + 196;
        for (FormattedCharSequence line : font.split(status, 310)) {
            if (lineY > top + 226) break;
            graphics.text(font, line, width / 2 - 155, lineY, 0xFFD5C6FF);
            lineY += 10;
        }
    }

    /**
     * Ignored while a reload runs; otherwise returns to the parent and has it re-read library
     * state.
     */
    @Override
    public void onClose() {
        if (reloading) return;
        minecraft.gui.setScreen(parent);
        parent.refreshFromLibrary();
    }

    /**
     * Package-level accessors used by the UI probe.
     */
    Button actionButton(String key) { return actions.get(key); }
    Button selectorButton() { return selector; }
    EditBox nameInput() { return nameInput; }
    EditBox pathInput() { return pathInput; }
    String selectedName() { return selected; }

    /**
     * A drop only fills the path box; the import still needs its button. Exactly one file with the
     * mode's extension, matched case-insensitively, is accepted, and it is stored as an absolute,
     * normalized path.
     */
    @Override
    public void onFilesDrop(List<Path> files) {
        if (reloading) return;
        deleteArmed = false;
        String extension = sounds ? ".zip" : ".json";
        if (files.size() != 1 || files.get(0).getFileName() == null
                || !files.get(0).getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension)) {
            status = Component.translatable(PREFIX + "dropExpected", extension);
            return;
        }
        pathInput.setValue(files.get(0).toAbsolutePath().normalize().toString());
        status = Component.translatable(PREFIX + "dropReady");
    }

    /**
     * Saves the config whenever this screen is removed, however it was left.
     */
    @Override
    public void removed() {
        ConfigManager.save();
    }
}
