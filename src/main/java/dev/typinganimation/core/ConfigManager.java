package dev.typinganimation.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Owns the one live {@link TypingConfig} and its file, {@code typinganimation.json} in the config
 * folder given to {@link #load(Path)}.
 */
public final class ConfigManager {
    public static final String FILE_NAME = "typinganimation.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Never replaced: load and copyFrom write into it, so every holder sees the current values. */
    private static final TypingConfig CONFIG = new TypingConfig();
    /** Until load runs, the file sits in "config" under the working directory. */
    private static volatile Path path = Path.of("config", FILE_NAME);

    private ConfigManager() {
    }

    public static TypingConfig get() {
        return CONFIG;
    }

    public static Path path() {
        return path;
    }

    /**
     * Binds the file to {@code configDir} and reads it into the live config, starting from the
     * defaults. A missing file is written with the defaults; an unreadable or broken one is left
     * alone, keeps the defaults and is logged. The result is clamped.
     */
    public static synchronized void load(Path configDir) {
        path = configDir.resolve(FILE_NAME);
        TypingConfig loaded = TypingConfig.defaults();
        if (Files.notExists(path)) {
            CONFIG.copyFrom(loaded);
            save();
            return;
        }
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // A leading UTF-8 byte order mark is tolerated, as for presets.
            if (json.startsWith("\uFEFF")) {
                json = json.substring(1);
            }
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                throw new IOException("not a JSON object");
            }
            readInto(root.getAsJsonObject(), loaded);
        } catch (IOException | RuntimeException | StackOverflowError e) {
            TypingAnimationMod.LOGGER.warn("[typinganimation] Could not read {}, using defaults: {}",
                    path, e.toString());
            loaded = TypingConfig.defaults();
        }
        loaded.clamp();
        CONFIG.copyFrom(loaded);
    }

    /** Writes the live config to {@link #path()}; failures are logged, never thrown. */
    public static synchronized void save() {
        Path target = path.toAbsolutePath();
        try {
            Files.createDirectories(target.getParent());
            // Written beside the target and moved over it, so a crash never leaves half a file.
            Path temporary = Files.createTempFile(target.getParent(), ".typinganimation-", ".tmp");
            try {
                Files.writeString(temporary, toJson(CONFIG) + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException e) {
            TypingAnimationMod.LOGGER.warn("[typinganimation] Could not save {}: {}", target, e.toString());
        }
    }

    /**
     * Writes only the keys present in {@code json} into {@code target}. Unknown keys, nulls,
     * values of the wrong JSON type and unknown enum names are skipped, leaving the field as it
     * was. No clamping: callers clamp afterwards.
     */
    public static void readInto(JsonObject json, TypingConfig target) {
        for (Field field : TypingConfig.FIELDS) {
            JsonElement element = json.get(field.getName());
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            Object value = convert(element.getAsJsonPrimitive(), field.getType());
            if (value != null) {
                try {
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    // The fields are public, so this cannot happen.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** One JSON object holding every field under its own name; enums are stored by name. */
    public static String toJson(TypingConfig config) {
        JsonObject json = new JsonObject();
        try {
            for (Field field : TypingConfig.FIELDS) {
                Object value = field.get(config);
                if (value instanceof Boolean b) {
                    json.addProperty(field.getName(), b);
                } else if (value instanceof Number n) {
                    json.addProperty(field.getName(), n);
                } else if (value instanceof Enum<?> e) {
                    json.addProperty(field.getName(), e.name());
                } else if (value != null) {
                    json.addProperty(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return GSON.toJson(json);
    }

    /** Returns null when the value does not fit the type. */
    private static Object convert(JsonPrimitive value, Class<?> type) {
        if (type == boolean.class) {
            return value.isBoolean() ? value.getAsBoolean() : null;
        }
        if (type == String.class) {
            return value.isString() ? value.getAsString() : null;
        }
        if (type.isEnum()) {
            if (!value.isString()) {
                return null;
            }
            String name = value.getAsString().trim().toUpperCase(Locale.ROOT);
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            return null;
        }
        if (!value.isNumber()) {
            return null;
        }
        double number = value.getAsDouble();
        if (type == int.class) {
            // Rounded and saturated, so 220.0 reads as 220 and huge numbers reach clamp as
            // Integer.MAX_VALUE.
            return Double.isNaN(number) ? null : (int) Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, Math.round(number)));
        }
        return type == float.class ? value.getAsFloat() : null;
    }
}
