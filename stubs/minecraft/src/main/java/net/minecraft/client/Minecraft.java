// Stand-in for Minecraft's client (no window, no world: a software framebuffer and scripted input), for Typing Animation's build and tests.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.game.minecraft.Hooks;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.ScriptInput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 16_666_667L;
    private static Minecraft instance;

    public final Gui gui;
    public Font font;
    public final File gameDirectory;
    public final GameRenderer gameRenderer;
    private final Window window;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final SoundManager soundManager = new SoundManager();
    private final TextInputManager textInputManager = new TextInputManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    /**
     * Builds the game's state, runs the mods' client entrypoints, loads the packs (so a mod's
     * reload hook already sees the first load) and shows the title screen.
     */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        window = new Window(854, 480);
        gameRenderer = new GameRenderer(window);
        font = new Font();
        gui = new Gui(this);
        resourceManager.registerReloadListener(new LanguageManager());
        resourceManager.registerReloadListener(soundManager);
        Hooks.startClient(gameDirectory, this);
        reloadResourcePacks().exceptionally(failure -> {
            System.out.println("[resources] first load failed: " + failure);
            return null;
        });
        gui.setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ReloadableResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    /** The game's own assets from the class path, then every folder or zip in resourcepacks/ by name. */
    public CompletableFuture<Void> reloadResourcePacks() {
        List<PackResources> packs = new ArrayList<>();
        try {
            packs.add(PathPackResources.fromClassPath(Minecraft.class.getClassLoader()));
            Path dir = gameDirectory.toPath().resolve("resourcepacks");
            if (Files.isDirectory(dir)) {
                try (Stream<Path> entries = Files.list(dir)) {
                    for (Path pack : entries.sorted().toList()) {
                        if (Files.isDirectory(pack) || pack.getFileName().toString().endsWith(".zip")) packs.add(PathPackResources.open(pack));
                    }
                }
            }
        } catch (IOException e) {
            packs.forEach(PackResources::close);
            return CompletableFuture.failedFuture(e);
        }
        return resourceManager.createReload(packs);
    }

    /** Queued for the client thread; it runs in the next loop pass, after the ticks and before the input step. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
    }

    public void stop() {
        running = false;
    }

    /**
     * Ticks 20 times a second of real time; each pass then runs queued tasks, takes at most one
     * input step and renders a frame, at about 60 frames a second.
     */
    public void run(ScriptInput input) {
        long nextTick = System.nanoTime();
        while (running) {
            long frameStart = System.nanoTime();
            for (int caughtUp = 0; frameStart - nextTick >= 0 && caughtUp < 10; caughtUp++) {
                tick();
                nextTick += TICK_NANOS;
            }
            if (frameStart - nextTick >= 0) nextTick = frameStart;
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            input.step(this);
            if (!running) break;
            float partialTick = Math.max(0f, Math.min(1f, 1f - (nextTick - System.nanoTime()) / (float) TICK_NANOS));
            gameRenderer.render(gui.screen(), input.mouseX(), input.mouseY(), partialTick);
            long rest = FRAME_NANOS - (System.nanoTime() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
    }
}
