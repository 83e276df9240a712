/*
 * Tests importing and deleting zipped custom sound packs in a library rooted in a temporary
 * directory. Each archive is built by the zip helper from a manifest string and name/bytes pairs.
 * A bundled Ogg sample serves as valid audio. The checks cover the result messages of importPack
 * and deletePack, the generated sounds.json resource and the pack list.
 */
package dev.typinganimation.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomSoundPackLibraryTest {
    @TempDir
    Path dir;
    private CustomSoundPackLibrary library;
    private byte[] ogg;

    @BeforeEach
    void setUp() throws IOException {
        // Each test gets a new library under its own temporary directory, so imports from one test
        // never carry over to the next.
        library = new CustomSoundPackLibrary(dir.resolve("sounds"));
        // A bundled sample that is a complete Ogg Vorbis stream.
        try (InputStream in = getClass().getResourceAsStream("/assets/typinganimation/sounds/typing/soft/key_1.ogg")) {
            ogg = in.readAllBytes();
        }
    }

    @Test
    void importFallsBackToKeySamplesAndDeletes() throws IOException {
        CustomSoundPackLibrary.Result imported = library.importPack(zip(manifest("\"k.ogg\""), "k.ogg", ogg));
        assertTrue(imported.success(), imported.message());
        String id = imported.pack().id();
        assertTrue(id.matches("[0-9a-f]{24}"));
        // The second zip is a new temp file with the same contents, and it is still refused as
        // already_imported.
        assertEquals("already_imported", library.importPack(zip(manifest("\"k.ogg\""), "k.ogg", ogg)).message());
        // Actions without samples of their own play the key sample.
        String events = new String(library.resources().get("sounds.json"), StandardCharsets.UTF_8);
        assertTrue(events.contains("custom." + id + ".enter"), events);
        // Deleting the same id a second time reports not_found, so the first delete removed the
        // pack.
        assertEquals("deleted", library.deletePack(id).message());
        assertEquals("not_found", library.deletePack(id).message());
    }

    @Test
    void refusesUnsafePathsBadAudioAndOversizedPacks() throws IOException {
        // Each archive below must fail on its own. An entry climbing to the parent directory, a
        // backslash in the manifest path and a .wav name all count as unsafe paths.
        assertEquals("unsafe_path", importMessage(zip(manifest("\"k.ogg\""), "k.ogg", ogg, "../k.ogg", ogg)));
        assertEquals("unsafe_path", importMessage(zip(manifest("\"a\\\\k.ogg\""), "k.ogg", ogg)));
        assertEquals("unsafe_path", importMessage(zip(manifest("\"k.wav\""), "k.wav", ogg)));
        assertEquals("missing_sample", importMessage(zip(manifest("[\"k.ogg\",\"b.ogg\"]"), "k.ogg", ogg)));
        assertEquals("invalid_manifest", importMessage(zip("{\"format\":2,\"name\":\"P\",\"sounds\":{\"key\":\"k.ogg\"}}", "k.ogg", ogg)));
        byte[] corrupt = ogg.clone();
        // Flipping the low bit of the last byte keeps a well-formed zip entry with a .ogg name.
        // Only a check of the audio itself can reject it.
        corrupt[corrupt.length - 1] ^= 1;
        assertEquals("invalid_audio", importMessage(zip(manifest("\"k.ogg\""), "k.ogg", corrupt)));
        assertEquals("too_large", importMessage(zip(manifest("\"k.ogg\""), "k.ogg",
                new byte[CustomSoundPackLibrary.MAX_SAMPLE_BYTES + 1])));
        // The array holds 81 name/bytes pairs, each a sample that is valid on its own. The pack as
        // a whole, not any single sample, must be refused as too_large.
        Object[] many = new Object[2 * 81];
        for (int i = 0; i < 81; i++) {
            many[2 * i] = "s" + i + ".ogg";
            many[2 * i + 1] = ogg;
        }
        assertEquals("too_large", importMessage(zip(manifest("\"s0.ogg\""), many)));
        // None of the refused imports left a pack behind in the list.
        assertEquals(0, library.list().size());
    }

    private String importMessage(Path archive) {
        return library.importPack(archive).message();
    }

    private static String manifest(String key) {
        return "{\"format\":1,\"name\":\"Clicky\",\"sounds\":{\"key\":" + key + "}}";
    }

    /** Writes pack.json then the name/bytes pairs into a new zip. */
    private Path zip(String manifest, Object... entries) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pack.json", manifest.getBytes(StandardCharsets.UTF_8));
        // The entries alternate name, then bytes. The LinkedHashMap keeps pack.json first and the
        // rest in the order given, and a repeated name replaces the earlier bytes.
        for (int i = 0; i < entries.length; i += 2) files.put((String) entries[i], (byte[]) entries[i + 1]);
        Path archive = Files.createTempFile(dir, "pack", ".zip");
        try (OutputStream out = Files.newOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return archive;
    }
}
