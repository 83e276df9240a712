// Stand-in for Fabric Loader's game hook: the game stand-in calls startClient from its Minecraft constructor.
package net.fabricmc.loader.impl.game.minecraft;

import java.io.File;
import net.fabricmc.api.ClientModInitializer;
import standin.loader.ModRegistry;

public final class Hooks {
  private Hooks() {
  }

  /** Runs every mod's {@code client} entrypoints in load order. */
  public static void startClient(File runDir, Object minecraft) {
    for (ModRegistry.Mod mod : ModRegistry.mods()) {
      for (String className : mod.entrypoints("client")) {
        System.out.println("[loader] entrypoint client of " + mod.id() + ": " + className);
        ((ClientModInitializer) ModRegistry.instance(className, Hooks.class.getClassLoader())).onInitializeClient();
      }
    }
  }
}
