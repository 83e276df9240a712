// Stand-in for Mod Menu's entrypoint interface ("modmenu" in a mod's fabric.mod.json).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
  /** A mod without a config screen keeps this default, whose factory builds none. */
  default ConfigScreenFactory<?> getModConfigScreenFactory() {
    return parent -> null;
  }
}
