/*
 * An in-game probe that drives the preset library screen with simulated mouse clicks and throws
 * AssertionError when a result is wrong. prepare records the current screen and config, picks four
 * preset names with a random suffix, makes a temporary directory, sets known config values and
 * opens the library over a fresh ConfigScreen. verifyActions then runs save, duplicate, rename,
 * export, drop, import, apply and delete in order, with each step relying on presets made earlier.
 * cleanup deletes the recorded presets and temporary files and restores the config and screen;
 * abort does the same but swallows errors. State lives in static fields, so only one run can be
 * prepared at a time.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.AppearStyle;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.SoundPreset;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.UserPresetLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public final class StyleLibraryUiProbe {
    private static Minecraft client;
    private static Screen previousScreen;
    private static TypingConfig previousConfig;
    private static ConfigScreen configScreen;
    private static StyleLibraryScreen libraryScreen;
    private static UserPresetLibrary presets;
    private static Path directory;
    private static Path exportedFile;
    private static String originalName;
    private static String copiedName;
    private static String renamedName;
    private static String importedName;
    /**
     * Presets this run created, so cleanup deletes only those.
     */
    private static final Set<String> ownedNames = new LinkedHashSet<>();

    private StyleLibraryUiProbe() {}

    /**
     * A non-null previousConfig means a run is already prepared, which is refused. Every probe
     * name is checked to be absent first so no user preset is touched.
     */
    public static void prepare() throws IOException {
        require(previousConfig == null, "Style library probe already prepared");
        client = Minecraft.getInstance();
        previousScreen = client.gui.screen();
        previousConfig = ConfigManager.get().copy();
        presets = UserPresetLibrary.current();

        // Twelve hex characters from a random UUID keep the names unique between runs.
        String unique = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        originalName = "My style " + unique;
        copiedName = "Copy " + unique;
        renamedName = "Cozy keys " + unique;
        // The name the library is expected to pick when the exported renamed preset is imported
        // while the original still exists.
        importedName = renamedName + " (2)";
        for (String name : List.of(originalName, copiedName, renamedName, importedName)) {
            require(!presets.list().contains(name), "Probe name unexpectedly exists");
        }

        directory = Files.createTempDirectory("typinganimation-preset-ui-");
        exportedFile = directory.resolve("shared-style.json");

        // These values are the ones apply must later restore.
        TypingConfig cfg = ConfigManager.get();
        cfg.settingsModeChosen = true;
        cfg.advancedSettings = true;
        cfg.enabled = true;
        cfg.appearStyle = AppearStyle.POP;
        cfg.soundPreset = SoundPreset.LAPTOP;
        cfg.soundVolume = 0.23F;
        cfg.customSoundPack = "";
        cfg.adaptiveTyping = true;
        cfg.cursorCustomColor = true;
        cfg.cursorHexColor = "#12ABEF";

        configScreen = new ConfigScreen(previousScreen);
        client.gui.setScreen(configScreen);
        openLibrary();
    }

    /**
     * Requires prepare to have opened the library. Steps depend on earlier ones: duplicate copies
     * the saved preset, rename moves the copy, export writes the renamed one, and import re-reads
     * that file.
     */
    public static void verifyActions() throws IOException {
        require(previousConfig != null && client.gui.screen() == libraryScreen, "Preset manager is not open");
        verifyLayoutAt320();

        libraryScreen.nameInput().setValue(originalName);
        click("save");
        require(presets.list().contains(originalName), "Save current did not create the named preset");
        ownedNames.add(originalName);

        libraryScreen.nameInput().setValue(copiedName);
        click("duplicate");
        require(presets.list().contains(copiedName) && presets.list().contains(originalName),
                "Duplicate changed the source or failed");
        ownedNames.add(copiedName);

        libraryScreen.nameInput().setValue(renamedName);
        click("rename");
        require(presets.list().contains(renamedName) && !presets.list().contains(copiedName),
                "Rename did not move the preset");
        ownedNames.add(renamedName);

        libraryScreen.pathInput().setValue(exportedFile.toString());
        click("export");
        require(Files.isRegularFile(exportedFile), "Export did not create the chosen file");
        require(Files.readString(exportedFile).contains(renamedName), "Exported preset lost its name");

        // A single JSON drop must fill the path without importing. The following two-file drop
        // must be rejected and leave the path unchanged.
        int countBeforeDrop = presets.list().size();
        libraryScreen.pathInput().setValue("");
        libraryScreen.onFilesDrop(List.of(exportedFile));
        require(libraryScreen.pathInput().getValue().equals(exportedFile.toAbsolutePath().normalize().toString()),
                "Dropping JSON did not fill the import path");
        require(presets.list().size() == countBeforeDrop, "File drop imported before an explicit Import action");
        libraryScreen.onFilesDrop(List.of(exportedFile, exportedFile));
        require(libraryScreen.pathInput().getValue().equals(exportedFile.toAbsolutePath().normalize().toString()),
                "Invalid multi-file drop changed the path");

        click("import");
        require(presets.list().contains(importedName) && presets.list().contains(renamedName),
                "Import collision overwrote the original or failed to pick a new name");
        ownedNames.add(importedName);

        // Changes every value the saved preset holds, so restored values prove apply worked.
        // animateSigns checks that a field outside the preset keeps its live value.
        TypingConfig cfg = ConfigManager.get();
        cfg.appearStyle = AppearStyle.NONE;
        cfg.soundPreset = SoundPreset.MECHANICAL;
        cfg.soundVolume = 0.91F;
        cfg.adaptiveTyping = false;
        cfg.cursorCustomColor = false;
        cfg.cursorHexColor = "#FFFFFF";
        cfg.animateSigns = false;
        click("apply");
        require(client.gui.screen() == configScreen, "Apply did not return to live settings");
        require(cfg.appearStyle == AppearStyle.POP && cfg.soundPreset == SoundPreset.LAPTOP
                        && Math.abs(cfg.soundVolume - 0.23F) < 0.001F && cfg.adaptiveTyping
                        && cfg.cursorCustomColor && cfg.cursorHexColor.equals("#12ABEF"),
                "Apply did not restore the saved visual, cursor and sound values");
        require(!cfg.animateSigns && cfg.advancedSettings && cfg.settingsModeChosen,
                "Applying a shared preset changed personal field or interface preferences");

        // Apply closed the library, so it is opened again before deleting.
        openLibrary();
        select(importedName);
        click("delete");
        require(presets.list().contains(importedName), "First Delete press removed a preset without confirmation");
        click("delete");
        require(!presets.list().contains(importedName) && presets.list().contains(renamedName),
                "Confirmed Delete failed or removed another preset");

        select(renamedName);
        verifyLayoutAt320();
    }

    private static void openLibrary() {
        libraryScreen = new StyleLibraryScreen(configScreen, false);
        client.gui.setScreen(libraryScreen);
    }

    /**
     * Clicks the selector at most size + 1 times; since cycling wraps, that reaches any entry from
     * any starting point.
     */
    private static void select(String name) {
        int limit = presets.list().size() + 1;
        for (int i = 0; i < limit && !name.equals(libraryScreen.selectedName()); i++) {
            click(libraryScreen.selectorButton());
        }
        require(name.equals(libraryScreen.selectedName()), "Saved preset is unreachable in the selector");
    }

    /**
     * Fails unless the action button exists and is active and visible.
     */
    private static void click(String key) {
        AbstractWidget widget = libraryScreen.actionButton(key);
        require(widget != null && widget.active && widget.visible, "Library action is unavailable: " + key);
        click(widget);
    }

    /**
     * Presses at the widget's center and then releases; the press must be accepted by the screen.
     */
    private static void click(AbstractWidget widget) {
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
        boolean accepted = libraryScreen.mouseClicked(event, false);
        libraryScreen.mouseReleased(event);
        require(accepted, "Library widget rejected mouse click: " + widget.getMessage().getString());
    }

    /**
     * Checks the layout at 320 by 240, then restores the original size in finally even if that
     * check fails, and checks again at the original size.
     */
    public static void verifyLayoutAt320() {
        int width = libraryScreen.width;
        int height = libraryScreen.height;
        libraryScreen.resize(320, 240);
        try {
            verifyLayout();
        } finally {
            libraryScreen.resize(width, height);
        }
        verifyLayout();
    }

    /**
     * Every visible widget must lie within the screen and overlap no earlier one, using the
     * rectangle test that both X ranges and both Y ranges intersect. Eleven are expected:
     * selector, name box, path box, seven actions and back.
     */
    private static void verifyLayout() {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : libraryScreen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                require(widget.getX() >= 0 && widget.getY() >= 0
                                && widget.getX() + widget.getWidth() <= libraryScreen.width
                                && widget.getY() + widget.getHeight() <= libraryScreen.height,
                        "Preset library widget lies outside the screen");
                for (AbstractWidget other : widgets) {
                    boolean overlaps = widget.getX() < other.getX() + other.getWidth()
                            && other.getX() < widget.getX() + widget.getWidth()
                            && widget.getY() < other.getY() + other.getHeight()
                            && other.getY() < widget.getY() + widget.getHeight();
                    require(!overlaps, "Preset library widgets overlap");
                }
                widgets.add(widget);
            }
        }
        require(widgets.size() == 11, "Preset library is missing controls: " + widgets.size());
    }

    /**
     * Does nothing unless prepared. NOT_FOUND counts as already removed; only the last failure is
     * kept. The file is deleted before its directory, and config and screen are restored before
     * any failure is rethrown.
     */
    public static void cleanup() throws IOException {
        if (previousConfig == null) return;
        IOException cleanupFailure = null;
        for (String name : ownedNames) {
            UserPresetLibrary.Result result = presets.delete(name);
            if (!result.ok() && result.status() != UserPresetLibrary.Status.NOT_FOUND) {
                cleanupFailure = new IOException("Could not remove the probe preset: " + result.status());
            }
        }
        ownedNames.clear();
        try {
            if (exportedFile != null) Files.deleteIfExists(exportedFile);
            if (directory != null) Files.deleteIfExists(directory);
        } catch (IOException e) {
            cleanupFailure = e;
        }
        ConfigManager.get().copyFrom(previousConfig);
        ConfigManager.save();
        previousConfig = null;
        client.gui.setScreen(previousScreen);
        libraryScreen = null;
        configScreen = null;
        previousScreen = null;
        directory = null;
        exportedFile = null;
        if (cleanupFailure != null) throw cleanupFailure;
    }

    /**
     * Best-effort teardown for failed runs; any cleanup error is discarded.
     */
    public static void abort() {
        try {
            cleanup();
        } catch (Exception ignored) {
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
