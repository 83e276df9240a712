package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.TypingAnimationMod;

import java.nio.file.Path;

/** Client start and the per-tick work the mod's parts need; MinecraftMixin calls {@link #tick()}. */
public final class ClientInit {
    private ClientInit() {
    }

    /** Runs once from the client entrypoint, before the first resource reload and screen. */
    public static void init(Path configDir) {
        ConfigManager.load(configDir);
        // After the load, so a file that hid the only way into the settings is overridden.
        ConfigAccess.ensureReachable();
        TypingAnimationMod.LOGGER.info("[typinganimation] Config loaded from {}", ConfigManager.path());
        if (Boolean.getBoolean("typinganimation.selfTest")) SelfTestRunner.start();
    }

    /** Once per client tick, at the end of the game's own tick. */
    public static void tick() {
        TypingSounds.tick();
        SelfTestRunner.tick();
    }
}
