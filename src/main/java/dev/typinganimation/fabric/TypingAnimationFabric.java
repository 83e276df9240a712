/*
 * Fabric client entry point that records whether Mod Menu is loaded, then runs the shared client
 * setup with Fabric's config directory.
 */
package dev.typinganimation.fabric;

import dev.typinganimation.mc.ClientInit;
import dev.typinganimation.mc.ConfigAccess;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class TypingAnimationFabric implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    // Set before ClientInit.init runs, so the flag is already recorded during setup.
    ConfigAccess.setModMenuAvailable(FabricLoader.getInstance().isModLoaded("modmenu"));

    ClientInit.init(FabricLoader.getInstance().getConfigDir());
  }
}
