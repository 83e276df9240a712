// Stand-in for Minecraft's Player, for Typing Animation's build and tests.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** Reads only the profile, so it also works on a player built without a constructor. */
    public Component getName() { return Component.literal(gameProfile.name()); }
}
