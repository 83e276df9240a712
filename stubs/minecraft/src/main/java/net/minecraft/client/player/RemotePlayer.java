// Stand-in for Minecraft's RemotePlayer, for Typing Animation's build and tests.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
