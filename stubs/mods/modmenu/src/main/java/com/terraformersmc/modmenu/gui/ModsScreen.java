// Stand-in for Mod Menu's mods screen: a button opening the config screen of each modmenu entrypoint.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModsScreen extends Screen {
  private final Screen parent;

  public ModsScreen(Screen parent) {
    super(Component.literal("Mods"));
    this.parent = parent;
  }

  @Override
  protected void init() {
    int y = 32;
    for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
      // Built with this screen as parent, so closing the config screen comes back here.
      Screen config = api.getModConfigScreenFactory().create(this);
      addRenderableWidget(Button.builder(config.getTitle(), b -> minecraft.gui.setScreen(config))
          .bounds(width / 2 - 100, y, 200, 20).build());
      y += 24;
    }
    addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
        .bounds(width / 2 - 100, height - 28, 200, 20).build());
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }
}
