package dev.typinganimation;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Starts the client as a player would, through stubs/run-client.sh in a child process (Mixin keeps
 * one transformer per JVM), with the commands given as a script file.
 */
public final class HostRun {
    private HostRun() {
    }

    /** The client's exit code and its standard output and error, interleaved. */
    public record Result(int exitCode, String output) {
    }

    /**
     * @param mods stand-in mods for {@code --with} (e.g. "modmenu,scholar"), or "" for the mod alone
     */
    public static Result run(List<String> script, String mods, Path gameDir) throws IOException, InterruptedException {
        return run(script, mods, gameDir, "");
    }

    /** @param javaOpts the client's JVM options (run-client.sh's JAVA_OPTS), e.g. "-Dtypinganimation.selfTest=true" */
    public static Result run(List<String> script, String mods, Path gameDir, String javaOpts)
            throws IOException, InterruptedException {
        Path root = Path.of(System.getProperty("typinganimation.projectRoot", ".")).toAbsolutePath().normalize();
        gameDir = Files.createDirectories(gameDir.toAbsolutePath());
        Path file = Files.createTempFile(gameDir, "script-", ".txt");
        Files.write(file, script, StandardCharsets.UTF_8);
        List<String> command = new ArrayList<>(List.of("bash", root.resolve("stubs/run-client.sh").toString()));
        if (!mods.isEmpty()) command.addAll(List.of("--with", mods));
        command.addAll(List.of("--gameDir", gameDir.toString(), "--script", file.toString()));
        Path log = Files.createTempFile(gameDir, "output-", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile());
        if (!javaOpts.isEmpty()) builder.environment().put("JAVA_OPTS", javaOpts);
        Process process = builder.start();
        process.getOutputStream().close();
        // The end of the script quits the client; a hung client is ended and reported as -1.
        int exitCode = -1;
        if (process.waitFor(120, TimeUnit.SECONDS)) {
            exitCode = process.exitValue();
        } else {
            process.destroyForcibly().waitFor();
        }
        return new Result(exitCode, Files.readString(log, StandardCharsets.UTF_8));
    }

    /** Runs the client on a config file holding only the given JSON members; it must end with exit code 0. */
    public static Result start(Path game, String config, String mods, List<String> script)
            throws IOException, InterruptedException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/typinganimation.json"), "{" + config + "}");
        Result result = run(script, mods, game);
        if (result.exitCode() != 0) throw new AssertionError("exit code " + result.exitCode() + "\n" + result.output());
        return result;
    }

    /** Pixels of a screenshot inside {x, y, width, height} in GUI units (GUI scale 2). */
    public static int[] region(Path game, String screenshot, int... area) throws IOException {
        BufferedImage image = ImageIO.read(game.resolve("screenshots").resolve(screenshot).toFile());
        return image.getRGB(area[0] * 2, area[1] * 2, area[2] * 2, area[3] * 2, null, 0, area[2] * 2);
    }
}
