// Stand-in for Minecraft's client main class, for Typing Animation's build and tests.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public class Main {
    /** {@code --gameDir DIR} (default run) and {@code --script FILE} (default standard input); other arguments are ignored. */
    public static void main(String[] args) throws IOException {
        File gameDir = new File("run");
        Path script = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = new File(args[++i]);
            else if (args[i].equals("--script")) script = Path.of(args[++i]);
        }
        gameDir.mkdirs();
        ScriptInput input = script == null ? ScriptInput.fromStandardInput() : ScriptInput.fromFile(script);
        Minecraft minecraft = new Minecraft(gameDir);
        minecraft.run(input);
        System.out.println("[client] stopped");
        System.exit(0);
    }
}
