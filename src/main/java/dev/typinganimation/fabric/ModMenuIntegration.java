package dev.typinganimation.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.typinganimation.mc.ConfigScreen;

/**
 * Mod Menu entry point ("modmenu" in fabric.mod.json); loaded only when Mod Menu asks for it, so
 * the mod runs without Mod Menu too.
 */
public final class ModMenuIntegration implements ModMenuApi {

  @Override
  public ConfigScreenFactory<?> getModConfigScreenFactory() {
    return ConfigScreen::new;
  }
}
