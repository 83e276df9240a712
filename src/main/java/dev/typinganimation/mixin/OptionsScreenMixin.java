/*
 * Adds a button to the game's options screen that opens the mod's settings screen, with this
 * options screen as its parent. The button is added at the end of init, after the game's own
 * widgets. It is left out when the setting, looked up with inWorld, turns it off.
 */
package dev.typinganimation.mixin;

import dev.typinganimation.mc.ConfigAccess;
import dev.typinganimation.mc.ConfigScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin extends Screen {
    @Shadow @Final private boolean inWorld;

    protected OptionsScreenMixin(Component title) {
        super(title);
    }

    /**
     * Adds the settings button above Done. The options screen is rebuilt on each visit, so a
     * changed button setting shows the next time it opens.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void typinganimation$addConfigButton(CallbackInfo ci) {
        // When the setting turns the button off, nothing is added and the screen keeps only the
        // game's widgets.
        if (!ConfigAccess.showOptionsButton(this.inWorld)) return;
        // The button is centred and 200 wide, so x is half the width minus 100. Its y is 51 above
        // the bottom edge, e.g. 189 on a screen 240 high.
        this.addRenderableWidget(Button.builder(Component.translatable("typinganimation.config.open"),
                        b -> this.minecraft.gui.setScreen(new ConfigScreen(this)))
                .bounds(this.width / 2 - 100, this.height - 51, 200, 20).build());
    }
}
