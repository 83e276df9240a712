/*
 * Stores user-named snapshots of TypingConfig appearance settings as one pretty-printed JSON file
 * each in a single directory, and supports listing, saving, applying, duplicating, renaming,
 * deleting, importing and exporting them. Presets are located through pathFor, so a preset's file
 * name is the SHA-256 hex of its trimmed, NFC-normalized, lower-cased name, and names that differ
 * only by case share one file. Loading goes through read, which checks size, format marker,
 * version, name and a non-empty settings object. Writing goes through encode and writeNew, which
 * refuses a destination that already exists. The preset operations are synchronized on the
 * instance and report their outcome as a Result with a Status.
 */
package dev.typinganimation.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Persists named animation snapshots as one JSON file per preset.
 * <p>
 * File names are generated from a SHA-256 hash of the lower-case name.
 */
public final class UserPresetLibrary {
    /**
     * Counted in UTF-16 chars after trimming and NFC normalization; because validName rejects
     * surrogates, this also equals the count of code points.
     */
    public static final int MAX_NAME_LENGTH = 40;
    /**
     * Byte limit enforced both when reading a preset file and when writing one; a file of 65,537
     * bytes is TOO_LARGE.
     */
    public static final int MAX_BYTES = 65_536;
    /**
     * read accepts only this exact version, so a file with version 2 or 1.0 yields
     * UNSUPPORTED_VERSION.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Marker written into every file's "format" property; read rejects JSON without it as
     * INVALID_FILE, which lets list skip unrelated .json files.
     */
    private static final String FORMAT = "typinganimation-preset";
    /**
     * HTML escaping is disabled so characters such as & and ' in names stay literal in the written
     * file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Keys removed from the settings object both when encoding and when reading, so a preset never
     * carries or restores these toggles.
     */
    private static final String[] PERSONAL_KEYS = {
            "enabled", "animateChat", "animateOtherFields", "animateMultiline", "animateSigns",
            "onlyWhenFocused", "optionsButton", "pauseOptionsButton", "advancedSettings",
            "settingsModeChosen"
    };

    /**
     * Absolute and normalized, so paths built by pathFor compare equal to the entries Files.list
     * returns in list().
     */
    private final Path directory;

    public UserPresetLibrary(Path directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory");
        }
        // Normalizing here keeps file.equals(pathFor(...)) in list() from failing on spellings
        // such as a/./b versus a/b.
        this.directory = directory.toAbsolutePath().normalize();
    }

    /**
     * Places the preset folder next to the path returned by ConfigManager.path(), under the
     * sibling name typinganimation-presets.
     */
    public static UserPresetLibrary current() {
        return new UserPresetLibrary(ConfigManager.path().resolveSibling("typinganimation-presets"));
    }

    public Path directory() {
        return directory;
    }

    /**
     * Returns an unmodifiable, case-insensitively sorted list of the stored names; a missing
     * directory or a listing failure gives an empty or partial list instead of an error.
     */
    public synchronized List<String> list() {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return names;
        }
        try (Stream<Path> files = Files.list(directory)) {
            // At most 1024 .json entries are examined, which bounds the cost of parsing each
            // candidate file.
            List<Path> paths = files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .limit(1024)
                    .toList();
            for (Path file : paths) {
                try {
                    Preset preset = read(file);
                    // Only list files stored under their canonical key, and each name once.
                    if (!file.equals(pathFor(preset.name)) || names.contains(preset.name)) {
                        continue;
                    }
                    names.add(preset.name);
                } catch (PresetException | IOException | RuntimeException | StackOverflowError ignored) {
                    // Skip unreadable or unrelated files.
                }
            }
        } catch (IOException | RuntimeException e) {
            log("list", e);
        }
        // Locale.ROOT keeps the ordering independent of the user's locale, so "alpha" sorts before
        // "Beta".
        names.sort(Comparator.comparing(s -> s.toLowerCase(Locale.ROOT)));
        return List.copyOf(names);
    }

    /**
     * Creates a new preset file and never overwrites one; a name already in use, including one
     * that differs only by case, gives ALREADY_EXISTS.
     */
    public synchronized Result save(String name, TypingConfig settings) {
        String clean = validName(name);
        if (clean == null) {
            return result(Status.INVALID_NAME, name, null);
        }
        if (settings == null) {
            return result(Status.INVALID_FILE, clean, null);
        }
        Path destination = pathFor(clean);
        // NOFOLLOW_LINKS means a symbolic link at the target also counts as taken.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            return result(Status.ALREADY_EXISTS, clean, destination);
        }
        // The clamp runs on the object returned by copy(), not on the caller's settings argument.
        TypingConfig stored = settings.copy();
        stored.clamp();
        try {
            writeNew(destination, encode(new Preset(clean, stored)));
            return result(Status.OK, clean, destination);
        } catch (IOException | RuntimeException e) {
            log("save", e);
            return result(Status.IO_ERROR, clean, destination);
        }
    }

    /**
     * Loads a preset and replaces only its appearance fields in {@code target}.
     * Personal UI state is untouched; the result is clamped afterwards.
     */
    public synchronized Result apply(String name, TypingConfig target) {
        // The raw name is passed to pathFor, which cleans it again itself, so "  Soft " resolves
        // to the same file as "soft".
        if (validName(name) == null) {
            return result(Status.INVALID_NAME, name, null);
        }
        if (target == null) {
            return result(Status.INVALID_FILE, name, null);
        }
        Path file = pathFor(name);
        try {
            Preset preset = read(file);
            // settings() strips PERSONAL_KEYS again before the preset's values are handed to
            // ConfigManager.readInto for the target.
            ConfigManager.readInto(settings(preset.config), target);
            target.clamp();
            return result(Status.OK, preset.name, file);
        } catch (PresetException e) {
            return result(e.status, name, file);
        } catch (IOException | RuntimeException | StackOverflowError e) {
            log("apply", e);
            return result(Status.IO_ERROR, name, file);
        }
    }

    /**
     * Reads the source preset and delegates to save, so duplicateName gets the same validation and
     * the same no-overwrite rule; the returned Result describes the new copy.
     */
    public synchronized Result duplicate(String existingName, String duplicateName) {
        if (validName(existingName) == null) {
            return result(Status.INVALID_NAME, existingName, null);
        }
        try {
            Preset preset = read(pathFor(existingName));
            return save(duplicateName, preset.config);
        } catch (PresetException e) {
            return result(e.status, existingName, pathFor(existingName));
        } catch (IOException | RuntimeException | StackOverflowError e) {
            log("duplicate", e);
            return result(Status.IO_ERROR, existingName, pathFor(existingName));
        }
    }

    /**
     * Implemented as read, save under the new name, then delete the old file, so a failed save
     * leaves the original untouched.
     */
    public synchronized Result rename(String oldName, String newName) {
        String oldClean = validName(oldName);
        String newClean = validName(newName);
        if (oldClean == null || newClean == null) {
            return result(Status.INVALID_NAME, newName, null);
        }
        Path oldFile = pathFor(oldClean);
        Path newFile = pathFor(newClean);
        // Names differing only by case or surrounding whitespace hash to the same file, so
        // rename("soft", "Soft") returns OK without touching the file, and the name stored inside
        // it stays unchanged.
        if (oldFile.equals(newFile)) {
            return Files.isRegularFile(oldFile, LinkOption.NOFOLLOW_LINKS)
                    ? result(Status.OK, oldClean, oldFile)
                    : result(Status.NOT_FOUND, oldClean, oldFile);
        }
        try {
            // The old file is read and copied before anything is deleted; if save reports any
            // non-OK status, that Result is returned as is.
            Preset preset = read(oldFile);
            Result saved = save(newClean, preset.config);
            if (!saved.ok()) {
                return saved;
            }
            try {
                Files.delete(oldFile);
            } catch (IOException e) {
                // Do not leave the same preset under two names.
                Files.deleteIfExists(newFile);
                throw e;
            }
            return saved;
        } catch (PresetException e) {
            return result(e.status, oldClean, oldFile);
        } catch (IOException | RuntimeException | StackOverflowError e) {
            log("rename", e);
            return result(Status.IO_ERROR, oldClean, oldFile);
        }
    }

    /**
     * Deletes only a regular file at the preset's hashed path and reports NOT_FOUND otherwise.
     */
    public synchronized Result delete(String name) {
        String clean = validName(name);
        if (clean == null) {
            return result(Status.INVALID_NAME, name, null);
        }
        Path file = pathFor(clean);
        try {
            // With NOFOLLOW_LINKS a symbolic link or directory at that path is reported as
            // NOT_FOUND rather than deleted.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return result(Status.NOT_FOUND, clean, file);
            }
            Files.delete(file);
            return result(Status.OK, clean, file);
        } catch (IOException | RuntimeException e) {
            log("delete", e);
            return result(Status.IO_ERROR, clean, file);
        }
    }

    /**
     * Copies an external preset file into the library under its stored name, adding a numbered
     * suffix when that name is taken; the source file is only read.
     */
    public synchronized Result importFile(Path source) {
        try {
            Preset preset = read(source);
            // Append a numbered suffix until the name is free.
            String imported = preset.name;
            // Example: a taken 40-char name with number 2 gets suffix " (2)" (4 chars), so the
            // first 36 chars are kept, trimmed and suffixed; with number 10 the suffix has 5 chars
            // and 35 are kept. After " (1000)" is also taken, the loop gives up with
            // ALREADY_EXISTS.
            for (int number = 2; Files.exists(pathFor(imported), LinkOption.NOFOLLOW_LINKS); number++) {
                if (number > 1000) {
                    return result(Status.ALREADY_EXISTS, preset.name, null);
                }
                String suffix = " (" + number + ")";
                imported = preset.name.substring(0, Math.min(preset.name.length(), MAX_NAME_LENGTH - suffix.length())).trim() + suffix;
            }
            return save(imported, preset.config);
        } catch (PresetException e) {
            // The name is unknown when reading fails, so the Result carries an empty name and the
            // source path.
            return result(e.status, "", source);
        } catch (IOException | RuntimeException | StackOverflowError e) {
            log("import", e);
            return result(Status.IO_ERROR, "", source);
        }
    }

    /**
     * Writes a stored preset to an arbitrary path in the same format that read accepts, for a
     * later importFile.
     */
    public synchronized Result exportFile(String name, Path destination) {
        String clean = validName(name);
        if (clean == null) {
            return result(Status.INVALID_NAME, name, null);
        }
        if (destination == null) {
            return result(Status.INVALID_FILE, clean, null);
        }
        try {
            Preset preset = read(pathFor(clean));
            // Normalized so the existence check and the Result refer to the same absolute path
            // that writeNew writes.
            Path output = destination.toAbsolutePath().normalize();
            // Export never overwrites an existing file.
            if (Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
                return result(Status.ALREADY_EXISTS, clean, output);
            }
            writeNew(output, encode(preset));
            // The Result carries the name stored in the file, which can differ in case from the
            // name that was asked for.
            return result(Status.OK, preset.name, output);
        } catch (PresetException e) {
            return result(e.status, clean, destination);
        } catch (IOException | RuntimeException | StackOverflowError e) {
            log("export", e);
            return result(Status.IO_ERROR, clean, destination);
        }
    }

    /**
     * Round-trips the config through ConfigManager.toJson and JsonParser to get a mutable
     * JsonObject, then drops every personal key.
     */
    private static JsonObject settings(TypingConfig config) {
        JsonObject object = JsonParser.parseString(ConfigManager.toJson(config)).getAsJsonObject();
        for (String key : PERSONAL_KEYS) {
            object.remove(key);
        }
        return object;
    }

    /**
     * Builds the root object in a fixed order of format, version, name and settings, matching what
     * read checks.
     */
    private static String encode(Preset preset) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", FORMAT_VERSION);
        root.addProperty("name", preset.name);
        root.add("settings", settings(preset.config));
        // A trailing line separator ends the file with a newline; it counts toward MAX_BYTES in
        // writeNew.
        return GSON.toJson(root) + System.lineSeparator();
    }

    /**
     * Parses and validates one preset file and returns its cleaned name with a clamped config, or
     * throws a PresetException carrying the Status to report.
     */
    private static Preset read(Path file) throws IOException, PresetException {
        if (file == null || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new PresetException(Status.NOT_FOUND);
        }
        // The size check rejects oversized files before any bytes are read.
        if (Files.size(file) > MAX_BYTES) {
            throw new PresetException(Status.TOO_LARGE);
        }
        // Read at most one byte past the limit in case the file changed after the size check.
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file)) {
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) {
            throw new PresetException(Status.TOO_LARGE);
        }
        // PresetException is a checked exception, so the statuses thrown inside this try are not
        // caught by the RuntimeException catch below and pass through unchanged.
        try {
            String json = new String(bytes, StandardCharsets.UTF_8);
            // Drops a leading UTF-8 byte order mark, which JsonParser would otherwise reject.
            if (json.startsWith("\uFEFF")) {
                json = json.substring(1);
            }
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new PresetException(Status.INVALID_FILE);
            }
            JsonObject root = parsed.getAsJsonObject();

            if (!root.has("format") || !root.get("format").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("format").isString()
                    || !FORMAT.equals(root.get("format").getAsString())) {
                throw new PresetException(Status.INVALID_FILE);
            }
            // A version written as the string "1" fails isNumber here and is INVALID_FILE, not
            // UNSUPPORTED_VERSION.
            if (!root.has("version") || !root.get("version").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("version").isNumber()) {
                throw new PresetException(Status.INVALID_FILE);
            }
            // Require the exact current integer spelling.
            if (!Integer.toString(FORMAT_VERSION).equals(root.get("version").getAsString())) {
                throw new PresetException(Status.UNSUPPORTED_VERSION);
            }
            if (!root.has("name") || !root.get("name").isJsonPrimitive()
                    || !root.getAsJsonPrimitive("name").isString()) {
                throw new PresetException(Status.INVALID_NAME);
            }
            // The stored name is cleaned with the same rules as user input, so a file naming
            // itself "a/b" or an empty string is INVALID_NAME.
            String name = validName(root.get("name").getAsString());
            if (name == null) {
                throw new PresetException(Status.INVALID_NAME);
            }
            if (!root.has("settings") || !root.get("settings").isJsonObject()) {
                throw new PresetException(Status.INVALID_FILE);
            }
            // deepCopy keeps the removals below from altering the parsed tree.
            JsonObject settings = root.getAsJsonObject("settings").deepCopy();
            // A preset carries appearance settings only; personal toggles are dropped.
            for (String key : PERSONAL_KEYS) {
                settings.remove(key);
            }
            // A settings object that held only personal keys, or nothing, is INVALID_FILE.
            if (settings.size() == 0) {
                throw new PresetException(Status.INVALID_FILE);
            }

            // readInto fills a fresh TypingConfig.defaults() instance rather than the caller's
            // config, and the result is clamped before it leaves read.
            TypingConfig config = TypingConfig.defaults();
            ConfigManager.readInto(settings, config);
            config.clamp();
            return new Preset(name, config);
        } catch (RuntimeException | StackOverflowError e) {
            // Any parse or conversion failure is reported as an invalid file.
            throw new PresetException(Status.INVALID_FILE);
        }
    }

    /**
     * Maps a name to directory/<64 hex chars>.json; the hash keeps arbitrary user text out of the
     * file name, and lower-casing makes lookups case-insensitive.
     */
    private Path pathFor(String name) {
        String clean = validName(name);
        if (clean == null) {
            throw new IllegalArgumentException("Invalid preset name");
        }
        try {
            // Locale.ROOT lower-casing keeps the mapping the same under every default locale, so
            // "Idea" and "IDEA" always hash alike.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(clean.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            // Resolving a fixed-length hex name keeps the result a direct child of the directory.
            return directory.resolve(HexFormat.of().formatHex(digest) + ".json");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch only wraps an
            // unexpected failure.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the trimmed, NFC-normalized name, or null when it is null, empty, longer than
     * MAX_NAME_LENGTH, "." or "..", or contains a control char, a surrogate or one of / \ : * ? "
     * < > |.
     */
    private static String validName(String name) {
        if (name == null) {
            return null;
        }
        // NFC makes a precomposed é and an e followed by a combining accent the same name, and
        // therefore the same hashed file.
        String clean = Normalizer.normalize(name.trim(), Normalizer.Form.NFC);
        if (clean.isEmpty() || clean.length() > MAX_NAME_LENGTH
                || clean.equals(".") || clean.equals("..")) {
            return null;
        }
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            // Rejecting surrogates excludes every character outside the Basic Multilingual Plane,
            // such as emoji.
            if (Character.isISOControl(ch) || Character.isSurrogate(ch)
                    || "/\\:*?\"<>|".indexOf(ch) >= 0) {
                return null;
            }
        }
        return clean;
    }

    /**
     * Writes the bytes to a temporary file in the destination's own directory, then moves it into
     * place, so a reader never sees a half-written preset.
     */
    private static void writeNew(Path destination, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Preset exceeds size limit");
        }
        Path parent = destination.getParent();
        if (parent == null) {
            throw new IOException("Missing destination directory");
        }
        Files.createDirectories(parent);
        // Creating the temporary file in the same directory keeps the move on one file system,
        // where ATOMIC_MOVE can work.
        Path temporary = Files.createTempFile(parent, ".typinganimation-preset-", ".tmp");
        try {
            Files.write(temporary, bytes);
            // The existence check is repeated after the write because callers check before
            // encoding and the destination may have appeared since.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Destination already exists");
            }
            try {
                // ATOMIC_MOVE publishes the complete file in one step where the file system
                // supports it.
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // The fallback move has no REPLACE_EXISTING option, so it fails instead of
                // overwriting a destination that appeared.
                Files.move(temporary, destination);
            }
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after any failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    private static Result result(Status status, String name, Path path) {
        return new Result(status, name, path);
    }

    /**
     * Logs only error.toString(), the exception class and message, with no stack trace, and leaves
     * the outcome to the Status the caller returns.
     */
    private static void log(String operation, Throwable error) {
        TypingAnimationMod.LOGGER.warn("[typinganimation] Could not {} a user preset: {}",
                operation, error.toString());
    }

    /**
     * Pairs the cleaned name with a config; both read and save build it only after validation.
     */
    private record Preset(String name, TypingConfig config) {}

    /**
     * Carries the Status that the catching method copies into its Result.
     */
    private static final class PresetException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Status status;

        private PresetException(Status status) {
            this.status = status;
        }
    }

    /**
     * Outcome codes in Result; every status except OK is a failure, and no status is raised as an
     * exception.
     */
    public enum Status {
        OK,
        INVALID_NAME,
        ALREADY_EXISTS,
        NOT_FOUND,
        INVALID_FILE,
        UNSUPPORTED_VERSION,
        TOO_LARGE,
        IO_ERROR
    }

    /**
     * path is the file involved and may be null for validation failures that occur before a path
     * is resolved.
     */
    public record Result(Status status, String name, Path path) {
        public boolean ok() {
            return status == Status.OK;
        }
    }
}
