/*
 * Keeps a directory of user-imported sound packs, each a subdirectory named by a 24-hex-digit id
 * that holds a pack.json manifest and Ogg Vorbis samples. An import reads a zip archive into
 * memory and validates the manifest and every referenced sample. It derives the id from a SHA-256
 * hash of the name and samples, writes into a temporary directory and then moves that into place.
 * Listing, lookup and resource building re-read and re-validate installed packs from disk,
 * silently skipping any that fail. Public methods are synchronized on the instance, so access to
 * the directory through one library object is serialized.
 */
package dev.typinganimation.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CustomSoundPackLibrary {
    public static final String NAMESPACE = "typinganimation_custom";
    /**
     * Size caps: an archive or installed pack may hold 32 MiB, all packs together 64 MiB, and one
     * sample 8 MiB, with at most 16 packs in the library.
     */
    public static final int MAX_PACK_BYTES = 32 * 1024 * 1024;
    public static final int MAX_LIBRARY_BYTES = 64 * 1024 * 1024;
    public static final int MAX_SAMPLE_BYTES = 8 * 1024 * 1024;
    public static final int MAX_PACKS = 16;
    /**
     * Counts every zip entry readZip sees, directory entries included.
     */
    private static final int MAX_ENTRIES = 80;
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    /**
     * Lookup table for the Ogg page checksum, built once when the class loads.
     */
    private static final int[] OGG_CRC = crcTable();
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private final Path directory;

    public CustomSoundPackLibrary(Path directory) {
        // Stored absolute and normalized, so every pack path resolved from it is absolute too.
        this.directory = directory.toAbsolutePath().normalize();
    }

    public static CustomSoundPackLibrary defaultLibrary() {
        // Uses a typinganimation-sounds directory beside the config file that ConfigManager.path()
        // points to.
        return new CustomSoundPackLibrary(ConfigManager.path().toAbsolutePath().getParent().resolve("typinganimation-sounds"));
    }

    public Path directory() {
        return directory;
    }

    /**
     * For an action whose path() is p, this gives custom.<id>.p, the same key that resources()
     * writes into sounds.json.
     */
    public static String eventPath(String id, TypingSoundAction action) {
        return "custom." + id + "." + action.path();
    }

    /**
     * Returns installed packs sorted by name ignoring case, then by id. Names that are not valid
     * ids and packs that fail to read or validate are left out, and a missing or unreadable
     * directory yields an empty list.
     */
    public synchronized List<Pack> list() {
        List<Pack> result = new ArrayList<>();
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return result;
        try (Stream<Path> paths = Files.list(directory)) {
            // Only the first MAX_PACKS + 1 valid-id entries, in the order Files.list yields them,
            // are read, and invalid packs among them still use up those slots.
            paths.filter(p -> validId(p.getFileName().toString())).limit(MAX_PACKS + 1L).forEach(p -> {
                try {
                    result.add(readInstalled(p).pack());
                } catch (Exception | StackOverflowError ignored) {
                }
            });
        } catch (IOException | SecurityException ignored) {
        }
        result.sort(Comparator.comparing(Pack::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Pack::id));
        return List.copyOf(result);
    }

    /**
     * Returns null for a malformed id, a missing directory, or contents that no longer validate.
     */
    public synchronized Pack find(String id) {
        if (!validId(id)) return null;
        try {
            return readInstalled(directory.resolve(id)).pack();
        } catch (Exception | StackOverflowError ignored) {
            return null;
        }
    }

    /**
     * The message is a result code: invalid_archive, already_imported, library_full, imported, a
     * PackException code, or io_error for any other failure.
     */
    public synchronized Result importPack(Path archive) {
        Path staging = null;
        try {
            if (archive == null || !Files.isRegularFile(archive) || Files.size(archive) > MAX_PACK_BYTES)
                return failure("invalid_archive");
            // The whole archive is loaded and checked in memory before anything touches the disk.
            Map<String, byte[]> entries = readZip(archive);
            Validated validated = validate(entries, null);
            String id = validated.pack().id();
            if (Files.exists(directory.resolve(id), LinkOption.NOFOLLOW_LINKS))
                return find(id) == null ? failure("invalid_manifest") : new Result(true, "already_imported", validated.pack());
            if (list().size() >= MAX_PACKS) return failure("library_full");
            // This total comes from resources(), so it includes the generated sounds.json and only
            // those packs that fit under the cap. For example, 60 MiB installed plus a 5 MiB pack
            // is 65 MiB, which is over 64 MiB and gives library_full.
            int libraryBytes = resources().values().stream().mapToInt(b -> b.length).sum();
            int packBytes = validated.files().values().stream().mapToInt(b -> b.length).sum();
            if (libraryBytes + packBytes > MAX_LIBRARY_BYTES) return failure("library_full");
            Files.createDirectories(directory);
            // Checked after createDirectories, so a library directory that is a symbolic link is
            // refused.
            if (Files.isSymbolicLink(directory)) return failure("invalid_archive");
            // Write into a temporary directory first so a failed import leaves no partial pack behind
            staging = Files.createTempDirectory(directory, ".import-");
            // The manifest is written from the parsed JSON, not the archive bytes. The id depends
            // only on the name and samples, so re-reading it gives the same id.
            Files.writeString(staging.resolve("pack.json"), GSON.toJson(validated.manifest()), StandardCharsets.UTF_8);
            for (Map.Entry<String, byte[]> file : validated.files().entrySet()) {
                Path target = staging.resolve(file.getKey()).normalize();
                // A second containment check on the normalized path, on top of safePath.
                if (!target.startsWith(staging)) throw new PackException("unsafe_path");
                Files.createDirectories(target.getParent());
                Files.write(target, file.getValue());
            }
            Path target = directory.resolve(id);
            try {
                // Falls back to a plain move when the file system cannot move atomically.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(staging, target);
            }
            // Cleared so the finally block does not try to remove the moved pack; on any earlier
            // exit the staging tree is deleted.
            staging = null;
            return new Result(true, "imported", validated.pack());
        } catch (PackException e) {
            return failure(e.getMessage());
        } catch (Exception | StackOverflowError e) {
            return failure("io_error");
        } finally {
            if (staging != null) removeTree(staging);
        }
    }

    /**
     * Only a directory that currently validates as a pack is deleted; anything else reports
     * not_found.
     */
    public synchronized Result deletePack(String id) {
        if (!validId(id)) return failure("not_found");
        Path target = directory.resolve(id);
        Pack pack = find(id);
        if (pack == null) return failure("not_found");
        if (!removeTree(target)) return failure("io_error");
        return new Result(true, "deleted", pack);
    }

    /**
     * Returns sample bytes under sounds/custom/<id>/sample_<n>.ogg plus a sounds.json mapping
     * every pack and action to namespaced sample names. A pack that would push the total past
     * MAX_LIBRARY_BYTES is skipped, but later, smaller packs can still be added.
     */
    public synchronized Map<String, byte[]> resources() {
        Map<String, byte[]> result = new LinkedHashMap<>();
        JsonObject events = new JsonObject();
        int total = 0;
        for (Pack pack : list()) {
            try {
                // list() already read each pack, but it kept only id and name, so the samples are
                // read again here.
                Validated data = readInstalled(directory.resolve(pack.id()));
                int bytes = data.files().values().stream().mapToInt(b -> b.length).sum();
                if (total + bytes > MAX_LIBRARY_BYTES) continue;
                total += bytes;
                Map<String, String> sampleNames = new LinkedHashMap<>();
                for (Map.Entry<String, byte[]> file : data.files().entrySet()) {
                    // n is the position in this pack's file map, in manifest order. A file used by
                    // several actions is keyed once by path, so it gets a single name; two files
                    // give sample_0 and sample_1.
                    String sampleName = "custom/" + pack.id() + "/sample_" + sampleNames.size();
                    sampleNames.put(file.getKey(), sampleName);
                    result.put("sounds/" + sampleName + ".ogg", file.getValue());
                }
                for (TypingSoundAction action : TypingSoundAction.values()) {
                    JsonObject event = new JsonObject();
                    JsonArray samples = new JsonArray();
                    // Every action has a list because readSounds fills missing actions with the
                    // key samples.
                    for (String path : data.sounds().get(action)) samples.add(NAMESPACE + ":" + sampleNames.get(path));
                    event.add("sounds", samples);
                    events.add(eventPath(pack.id(), action), event);
                }
            } catch (Exception | StackOverflowError ignored) {
            }
        }
        // With no valid packs, neither samples nor sounds.json are returned.
        if (!result.isEmpty()) result.put("sounds.json", GSON.toJson(events).getBytes(StandardCharsets.UTF_8));
        return Map.copyOf(result);
    }

    /**
     * Rebuilds the same path-to-bytes map a zip import produces, then runs it through validate
     * with the directory name as the expected id.
     */
    private Validated readInstalled(Path path) throws IOException {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new PackException("not_found");
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        Path manifest = path.resolve("pack.json");
        if (!Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS)) throw new PackException("invalid_manifest");
        // Stored under pack.json so validate finds the manifest by the same key as in an archive.
        files.put("pack.json", readBounded(Files.newInputStream(manifest), MAX_MANIFEST_BYTES));
        JsonObject json = parse(files.get("pack.json"));
        Set<String> names = referencedNames(json);
        // The manifest's size counts toward the pack cap.
        int total = files.get("pack.json").length;
        for (String name : names) {
            if (!safePath(name)) throw new PackException("unsafe_path");
            Path sample = path.resolve(name).normalize();
            // Reject symbolic links anywhere along the sample path
            Path cursor = path;
            // For the name a/b.ogg this checks <path>/a and then <path>/a/b.ogg.
            for (Path part : path.relativize(sample)) {
                cursor = cursor.resolve(part);
                if (Files.isSymbolicLink(cursor)) throw new PackException("unsafe_path");
            }
            if (!Files.isRegularFile(sample, LinkOption.NOFOLLOW_LINKS)) throw new PackException("missing_sample");
            byte[] bytes = readBounded(Files.newInputStream(sample), MAX_SAMPLE_BYTES);
            total += bytes.length;
            if (total > MAX_PACK_BYTES) throw new PackException("too_large");
            files.put(name, bytes);
        }
        Validated data = validate(files, path.getFileName().toString());
        // The directory name must equal the id derived from its contents.
        if (!data.pack().id().equals(path.getFileName().toString())) throw new PackException("invalid_manifest");
        return data;
    }

    /**
     * Maps entry names to bytes. Directory entries are checked but not stored, a repeated name is
     * refused, and each file is capped at the smaller of its per-type limit and the pack budget
     * left.
     */
    private static Map<String, byte[]> readZip(Path archive) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        int count = 0, total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++count > MAX_ENTRIES) throw new PackException("too_large");
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entry names end in a slash, which is stripped before the check.
                    if (!safePath(name.substring(0, name.length() - 1))) throw new PackException("unsafe_path");
                    continue;
                }
                if (!safePath(name) || files.containsKey(name)) throw new PackException("unsafe_path");
                // Any entry other than the manifest is capped like a sample. Files the manifest
                // does not reference are read here but dropped by validate.
                int limit = name.equals("pack.json") ? MAX_MANIFEST_BYTES : MAX_SAMPLE_BYTES;
                // For example, after 30 MiB has been read, the next sample may use at most 2 MiB.
                byte[] bytes = readEntry(zip, Math.min(limit, MAX_PACK_BYTES - total));
                total += bytes.length;
                files.put(name, bytes);
            }
        }
        return files;
    }

    /**
     * Requires format to be a JSON number whose text is 1, a usable name, and a valid sounds
     * object. The returned files hold only the samples the manifest references.
     */
    private static Validated validate(Map<String, byte[]> input, String installedId) throws IOException {
        byte[] manifestBytes = input.get("pack.json");
        if (manifestBytes == null) throw new PackException("invalid_manifest");
        JsonObject manifest = parse(manifestBytes);
        String name;
        try {
            // A missing key makes get return null, and the resulting exception becomes
            // invalid_manifest through the catch below.
            if (!manifest.get("format").isJsonPrimitive() || !manifest.getAsJsonPrimitive("format").isNumber()
                    || !manifest.get("format").getAsString().equals("1")) throw new PackException("invalid_manifest");
            if (!manifest.get("name").isJsonPrimitive() || !manifest.getAsJsonPrimitive("name").isString())
                throw new PackException("invalid_manifest");
            name = manifest.get("name").getAsString().strip();
            // After stripping, the name must be 1 to 48 UTF-16 units long with no control
            // characters.
            if (name.isEmpty() || name.length() > 48 || name.codePoints().anyMatch(Character::isISOControl))
                throw new PackException("invalid_manifest");
        } catch (RuntimeException e) { throw new PackException("invalid_manifest"); }
        Map<TypingSoundAction, List<String>> sounds = readSounds(manifest);
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (List<String> paths : sounds.values()) {
            for (String path : paths) {
                // Sample paths must pass safePath and end in .ogg in any letter case.
                if (!safePath(path) || !path.toLowerCase(Locale.ROOT).endsWith(".ogg")) throw new PackException("unsafe_path");
                byte[] bytes = input.get(path);
                if (bytes == null) throw new PackException("missing_sample");
                if (bytes.length > MAX_SAMPLE_BYTES) throw new PackException("too_large");
                validateVorbis(bytes);
                files.put(path, bytes);
            }
        }
        // The pack id is derived from the name and the sample contents of every action
        String id;
        try {
            // Hashes the name, then for each action in declaration order its ordinal byte and the
            // path and bytes of each of its samples. Renaming or reordering samples therefore
            // changes the id, and actions that fall back to the key samples hash those samples
            // again.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            for (TypingSoundAction action : TypingSoundAction.values()) {
                digest.update((byte) action.ordinal());
                for (String path : sounds.get(action)) {
                    digest.update(path.getBytes(StandardCharsets.UTF_8));
                    digest.update(files.get(path));
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            // The first 24 hex digits are the first 12 bytes of the digest.
            id = hex.substring(0, 24);
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        // When validating an installed pack, its directory name must match the derived id.
        if (installedId != null && !id.equals(installedId)) throw new PackException("invalid_manifest");
        return new Validated(new Pack(id, name), manifest, files, sounds);
    }

    private static Set<String> referencedNames(JsonObject manifest) throws IOException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (List<String> paths : readSounds(manifest).values()) result.addAll(paths);
        return result;
    }

    /**
     * Reads the sounds object. key is required; every action present must be a string or an array
     * of 1 to 16 strings. A missing or non-object sounds field raises a runtime exception that
     * becomes invalid_manifest.
     */
    private static Map<TypingSoundAction, List<String>> readSounds(JsonObject manifest) throws IOException {
        try {
            JsonObject object = manifest.getAsJsonObject("sounds");
            Map<TypingSoundAction, List<String>> result = new EnumMap<>(TypingSoundAction.class);
            for (TypingSoundAction action : TypingSoundAction.values()) {
                JsonElement value = object.get(action.path());
                // A missing key entry falls through to the final else and is refused.
                if (value == null && action != TypingSoundAction.KEY) continue;
                List<String> paths = new ArrayList<>();
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
                    paths.add(value.getAsString());
                else if (value != null && value.isJsonArray()) {
                    for (JsonElement path : value.getAsJsonArray()) {
                        if (!path.isJsonPrimitive() || !path.getAsJsonPrimitive().isString())
                            throw new PackException("invalid_manifest");
                        paths.add(path.getAsString());
                    }
                } else throw new PackException("invalid_manifest");
                if (paths.isEmpty() || paths.size() > 16) throw new PackException("invalid_manifest");
                result.put(action, List.copyOf(paths));
            }
            // Actions without their own samples fall back to the key samples
            for (TypingSoundAction action : TypingSoundAction.values())
                result.putIfAbsent(action, result.get(TypingSoundAction.KEY));
            return result;
        } catch (RuntimeException e) { throw new PackException("invalid_manifest"); }
    }

    /**
     * Caps the size and requires a top-level JSON object. Syntax errors and stack overflow from
     * deep nesting both become invalid_manifest.
     */
    private static JsonObject parse(byte[] bytes) throws IOException {
        try {
            if (bytes.length > MAX_MANIFEST_BYTES) throw new PackException("too_large");
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException | StackOverflowError e) {
            throw new PackException("invalid_manifest");
        }
    }

    /**
     * Walks the Ogg pages and checks each capture pattern, checksum and serial. The first page
     * must carry a Vorbis identification header, and the stream must end with an end-of-stream
     * page.
     */
    private static void validateVorbis(byte[] bytes) throws IOException {
        // 58 is the 27-byte page header, plus 1 lacing byte, plus the 30-byte identification
        // packet.
        if (bytes.length < 58) throw new PackException("invalid_audio");
        int rate = 0, serial = 0, pages = 0;
        long greatestGranule = 0;
        boolean identified = false, ended = false;
        for (int position = 0; position < bytes.length; ) {
            // Each page needs a full 27-byte header that starts with OggS and stream structure
            // version 0.
            if (position + 27 > bytes.length || bytes[position] != 'O' || bytes[position + 1] != 'g'
                    || bytes[position + 2] != 'g' || bytes[position + 3] != 'S' || bytes[position + 4] != 0)
                throw new PackException("invalid_audio");
            // The body size is the sum of the lacing values: three segments of 255, 255 and 10
            // make 520 bytes.
            int segments = bytes[position + 26] & 255, size = 0;
            if (position + 27 + segments > bytes.length) throw new PackException("invalid_audio");
            for (int i = 0; i < segments; i++) size += bytes[position + 27 + i] & 255;
            int body = position + 27 + segments;
            if (body + size > bytes.length) throw new PackException("invalid_audio");
            // Page checksum is computed with the checksum field itself treated as zero
            int crc = 0;
            for (int i = position; i < body + size; i++) {
                // Bytes 22 to 25 of the page header hold the stored checksum.
                int value = i >= position + 22 && i < position + 26 ? 0 : bytes[i] & 255;
                crc = (crc << 8) ^ OGG_CRC[((crc >>> 24) ^ value) & 255];
            }
            // Also refuses any page that follows an end-of-stream page.
            if (crc != littleInt(bytes, position + 22) || ended) throw new PackException("invalid_audio");
            int thisSerial = littleInt(bytes, position + 14);
            if (pages++ == 0) {
                // The first page must set the beginning-of-stream flag, and every later page must
                // share its serial number.
                if ((bytes[position + 5] & 2) == 0) throw new PackException("invalid_audio");
                serial = thisSerial;
            } else if (serial != thisSerial) throw new PackException("invalid_audio");
            long granule = 0;
            // The granule position is a little-endian 64-bit value; negative values such as -1 are
            // ignored.
            for (int i = 0; i < 8; i++) granule |= (long) (bytes[position + 6 + i] & 255) << (i * 8);
            if (granule >= 0) greatestGranule = Math.max(greatestGranule, granule);
            if (!identified) {
                // The identification packet has type 1 and the text vorbis, then needs version 0,
                // 1 or 2 channels, a rate of 8000 to 192000, and the framing bit set.
                if (size < 30 || bytes[body] != 1 || !new String(bytes, body + 1, 6, StandardCharsets.US_ASCII).equals("vorbis"))
                    throw new PackException("invalid_audio");
                int channels = bytes[body + 11] & 255;
                rate = littleInt(bytes, body + 12);
                if (littleInt(bytes, body + 7) != 0 || channels < 1 || channels > 2
                        || rate < 8_000 || rate > 192_000 || (bytes[body + 29] & 1) == 0)
                    throw new PackException("invalid_audio");
                identified = true;
            }
            // Flag bit 4 marks end of stream.
            if ((bytes[position + 5] & 4) != 0) ended = true;
            position = body + size;
        }
        // The stream must be complete and at most ten seconds long
        if (!ended || greatestGranule <= 0 || greatestGranule > (long) rate * 10) throw new PackException("invalid_audio");
    }

    /**
     * Builds the MSB-first table for the CRC-32 polynomial 0x04C11DB7 without reflection.
     * validateVorbis uses it with a starting value of zero.
     */
    private static int[] crcTable() {
        int[] table = new int[256];
        for (int i = 0; i < table.length; i++) {
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) crc = (crc << 1) ^ (crc < 0 ? 0x04C11DB7 : 0);
            table[i] = crc;
        }
        return table;
    }

    /**
     * Reads four bytes little-endian with no bounds check, so callers must have checked that p + 3
     * is in range.
     */
    private static int littleInt(byte[] bytes, int p) {
        return (bytes[p] & 255) | ((bytes[p + 1] & 255) << 8) | ((bytes[p + 2] & 255) << 16)
                | ((bytes[p + 3] & 255) << 24);
    }

    /**
     * Exactly 24 lowercase hex digits, the format validate produces.
     */
    private static boolean validId(String id) {
        return id != null && id.matches("[0-9a-f]{24}");
    }

    /**
     * Accepts only relative, slash-separated names of at most 160 characters. Each segment must be
     * non-empty, not . or .., and use only letters, digits, underscore, dot, space and hyphen:
     * sounds/Key 1.ogg passes, while a//b.ogg fails.
     */
    private static boolean safePath(String name) {
        if (name == null || name.length() > 160 || name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":"))
            return false;
        // The -1 limit keeps trailing empty segments, so a/ is refused.
        for (String part : name.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..") || !part.matches("[A-Za-z0-9_. -]+")) return false;
        return true;
    }

    /**
     * Closes the stream after reading it.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        try (InputStream stream = input) { return readEntry(input, limit); }
    }

    /**
     * Reads in 8 KiB blocks and throws too_large as soon as the total would pass the limit;
     * exactly limit bytes is allowed. On a zip stream this reads only the current entry and leaves
     * the stream open.
     */
    private static byte[] readEntry(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int count;
        while ((count = input.read(block)) != -1) {
            if (out.size() + count > limit) throw new PackException("too_large");
            out.write(block, 0, count);
        }
        return out.toByteArray();
    }

    private static Result failure(String reason) {
        return new Result(false, reason, null);
    }

    /**
     * Deletes the deepest paths first by sorting in reverse order. Links inside are removed, not
     * followed, because Files.walk does not follow them by default. Returns true when nothing
     * exists, and false after a failure, which can leave part of the tree.
     */
    private static boolean removeTree(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path child : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(child);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public record Pack(String id, String name) {
    }

    /**
     * message holds the result code, and pack is null when success is false.
     */
    public record Result(boolean success, String message, Pack pack) {
    }

    /**
     * files holds only the referenced samples, keyed by manifest path, and sounds has a list for
     * every action.
     */
    private record Validated(Pack pack, JsonObject manifest, Map<String, byte[]> files, Map<TypingSoundAction, List<String>> sounds) {
    }

    /**
     * The message is the short code that importPack returns in a failed Result.
     */
    private static final class PackException extends IOException {
        PackException(String code) {
            super(code);
        }
    }
}
