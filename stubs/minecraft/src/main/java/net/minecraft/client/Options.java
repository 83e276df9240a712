// Stand-in for Minecraft's Options (no option is read by the project), for Typing Animation's build and tests.
package net.minecraft.client;

public class Options {
}
