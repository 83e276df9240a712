// Stand-in for Minecraft's PackType, for Typing Animation's build and tests.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
