/*
 * Records whether another settings entry point exists and uses that to decide whether the options
 * button may be hidden. When neither flag is set, showOptionsButton ignores optionsButton and
 * returns true outside a game. In a game it also needs pauseOptionsButton. ensureReachable writes
 * optionsButton = true into the live config in that same case.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.ConfigManager;

public final class ConfigAccess {
  private static boolean modMenuAvailable;
  private static boolean nativeSettingsAvailable;

  private ConfigAccess() {}

  public static void setModMenuAvailable(boolean available) {
    modMenuAvailable = available;
  }

  public static void setNativeSettingsAvailable(boolean available) {
    nativeSettingsAvailable = available;
  }

  public static boolean canHideOptionsButton() {
    return modMenuAvailable || nativeSettingsAvailable;
  }

  public static boolean showOptionsButton() {
    return showOptionsButton(false);
  }

  public static boolean showOptionsButton(boolean inGame) {
    return (!canHideOptionsButton() || ConfigManager.get().optionsButton)
        && (!inGame || ConfigManager.get().pauseOptionsButton);
  }

  public static void ensureReachable() {
    if (!canHideOptionsButton()) ConfigManager.get().optionsButton = true;
  }
}
