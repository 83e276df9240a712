// Stand-in for Mod Menu's title screen hook: a "Mods" button opening its mods screen.
package com.terraformersmc.modmenu.mixin;

import com.terraformersmc.modmenu.gui.ModsScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {
  protected TitleScreenMixin(Component title) {
    super(title);
  }

  /**
   * This stub always adds one fixed button with a literal label, whereas Mod Menu's own hook
   * places its button according to its mods-button style setting.
   */
  @Inject(method = "init", at = @At("TAIL"))
  private void modmenu$addModsButton(CallbackInfo ci) {
    addRenderableWidget(Button.builder(Component.literal("Mods"), b -> minecraft.gui.setScreen(new ModsScreen(this)))
        .bounds(width / 2 - 100, height / 4 + 108, 200, 20).build());
  }
}
