/*
 * Runs a self-test of the custom sound pack path. prepare writes a zip holding a pack.json
 * manifest and one bundled soft sound per typing action, imports it, points the live config at the
 * new pack and returns the future from reloading custom packs. verifyLoadedAndPlay then checks
 * that the pack is registered, that its sound events and resources resolve, and that a single
 * audition plays it. The static fields importedId and previous carry state between these calls, so
 * prepare must run once first, and cleanup or abort must follow to restore the saved config and
 * delete the pack.
 */
package dev.typinganimation.mc;

import dev.typinganimation.core.BundledSoundResources;
import dev.typinganimation.core.ConfigManager;
import dev.typinganimation.core.CustomSoundPackLibrary;
import dev.typinganimation.core.TypingConfig;
import dev.typinganimation.core.TypingSoundAction;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

/** Imports a generated sound pack and checks that it loads and plays. */
public final class CustomSoundPackProbe {
	/**
	 * Id the library assigned on import; null when nothing is imported, which makes
	 * verifyLoadedAndPlay fail at once.
	 */
	private static String importedId;
	/**
	 * Config snapshot taken before the probe changes settings; while it is non-null a probe is in
	 * progress and a second prepare throws.
	 */
	private static TypingConfig previous;

	private CustomSoundPackProbe() {
	}

	public static CompletableFuture<Void> prepare() throws Exception {
		if (previous != null) throw new IllegalStateException("Sound library probe already prepared");
		// A copy is saved so the edits made to the live config further down don't reach the
		// snapshot.
		previous = ConfigManager.get().copy();
		Path archive = Files.createTempFile("typinganimation-sound-probe-", ".zip");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
				zip.putNextEntry(new ZipEntry("pack.json"));
				// The random UUID gives each probe pack a different display name.
				String manifest = "{\"format\":1,\"name\":\"Self-test " + UUID.randomUUID() + "\",\"sounds\":{"
						+ "\"key\":\"key.ogg\",\"space\":\"space.ogg\",\"backspace\":\"backspace.ogg\",\"enter\":\"enter.ogg\"}}";
				zip.write(manifest.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				// Each entry copies the first soft variant of the bundled sound for that action,
				// under the name action.path() + ".ogg".
				for (TypingSoundAction action : TypingSoundAction.values()) {
					zip.putNextEntry(new ZipEntry(action.path() + ".ogg"));
					try (InputStream input = BundledSoundResources.open(
							"sounds/typing/soft/" + action.path() + "_1.ogg")) {
						input.transferTo(zip);
					}
					zip.closeEntry();
				}
			}
			// The temporary zip is deleted in the finally block whether the import succeeds, fails
			// or throws.
			CustomSoundPackLibrary.Result imported = CustomSoundPackLibrary.defaultLibrary().importPack(archive);
			if (!imported.success()) throw new IllegalStateException("Probe pack import failed: " + imported.message());
			importedId = imported.pack().id();
		} finally {
			Files.deleteIfExists(archive);
		}
		// Edits the live config object: it selects the imported pack, turns sounds on at low
		// volume and turns off adaptive typing and variation so playback is predictable.
		TypingConfig cfg = ConfigManager.get();
		cfg.customSoundPack = importedId;
		cfg.typingSounds = true;
		cfg.soundVolume = 0.15f;
		cfg.adaptiveTyping = false;
		cfg.soundVariation = false;
		// Callers should let this reload future complete before calling verifyLoadedAndPlay.
		return TypingSounds.reloadCustomPacks();
	}

	public static void verifyLoadedAndPlay() {
		if (importedId == null || !ClasspathSoundPack.customAvailable(importedId)) {
			throw new AssertionError("Imported sound pack was not registered");
		}
		Minecraft mc = Minecraft.getInstance();
		for (TypingSoundAction action : TypingSoundAction.values()) {
			Identifier event = Identifier.fromNamespaceAndPath("typinganimation_custom",
					CustomSoundPackLibrary.eventPath(importedId, action));
			WeighedSoundEvents sound = mc.getSoundManager().getSoundEvent(event);
			if (sound == null || sound.getWeight() <= 0) {
				throw new AssertionError("Imported sound event not loaded: " + event);
			}
		}
		// Every resource path the library reports must resolve in the typinganimation_custom
		// namespace.
		for (String path : CustomSoundPackLibrary.defaultLibrary().resources().keySet()) {
			Identifier resource = Identifier.fromNamespaceAndPath("typinganimation_custom", path);
			if (mc.getResourceManager().getResource(resource).isEmpty()) {
				throw new AssertionError("Missing imported resource: " + path);
			}
		}
		// Counters are reset so that exactly one play recorded against the imported pack id counts
		// as success.
		TypingSounds.resetTestCounters();
		TypingSounds.previewCustom(importedId);
		if (TypingSounds.playedCount != 1L || !importedId.equals(TypingSounds.lastCustomPack)) {
			throw new AssertionError("Audition did not select the imported sound pack");
		}
		if (TypingSounds.firstError != null) {
			throw new AssertionError("Imported playback failure", TypingSounds.firstError);
		}
	}

	/** Restores the previous config and removes the imported pack without reloading. */
	public static void abort() {
		try {
			// The config is restored before the pack is deleted; a RuntimeException from either
			// step is swallowed, and both fields are cleared regardless.
			if (previous != null) ConfigManager.get().copyFrom(previous);
			if (importedId != null) CustomSoundPackLibrary.defaultLibrary().deletePack(importedId);
		} catch (RuntimeException ignored) {
			// Cleanup is best effort on abort.
		}
		previous = null;
		importedId = null;
	}

	public static CompletableFuture<Void> cleanup() {
		// Unlike abort, a failed delete throws here, and importedId then stays set while previous
		// is already cleared.
		if (previous != null) ConfigManager.get().copyFrom(previous);
		previous = null;
		if (importedId != null) {
			CustomSoundPackLibrary.Result deleted = CustomSoundPackLibrary.defaultLibrary().deletePack(importedId);
			if (!deleted.success()) throw new IllegalStateException("Probe pack cleanup failed: " + deleted.message());
		}
		importedId = null;
		return TypingSounds.reloadCustomPacks();
	}
}
