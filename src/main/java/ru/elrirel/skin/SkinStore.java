/*
 * Keeps each player's imported skins on disk. skins.json maps player UUIDs to a library of skin
 * records and a selected id, and each PNG is stored once in skins/ under the hex SHA-256 of its
 * bytes. The index is read once in the constructor and held in memory. Every change builds a new
 * map, writes it through a temporary file and only then replaces the in-memory copy. prepareImage
 * normalises a downloaded image before add, which hashes it, checks the per-player limit, detects
 * slim arms and commits.
 */
package ru.elrirel.skin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Each player's imported skins: an index in skins.json and the PNGs, named by their SHA-256, in skins/. */
public final class SkinStore {
	/**
	 * Per-player limit checked in add; re-adding an image that is already stored never counts
	 * against it.
	 */
	private static final int MAX_SKINS = 12;
	/**
	 * Applied both to the downloaded bytes and to the re-encoded PNG.
	 */
	private static final int MAX_IMAGE_BYTES = 64 * 1024;
	private static final int SIZE = 64;
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Returned for players with no entry: no skins, with the default skin selected.
	 */
	private static final Library EMPTY = new Library("", List.of());

	public record SavedSkin(String id, boolean slim, byte[] image) {
	}

	public static final class LimitReachedException extends Exception {
		private LimitReachedException() {
			super("Skin limit reached");
		}
	}

	public static final class SkinNotFoundException extends Exception {
		private SkinNotFoundException() {
			super("Skin not found");
		}
	}

	private record Skin(String id, String source, boolean slim) {
		Skin {
			// The id must be 64 lowercase hex digits, the form HexFormat.of() gives a SHA-256
			// digest.
			if (!id.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("Invalid skin id");
			}
		}
	}

	// selected is "" for the default skin.
	private record Library(String selected, List<Skin> skins) {
		Library {
			Objects.requireNonNull(selected);
			skins = List.copyOf(skins);
			// Keeps selected pointing at a listed skin. An empty string passes, and since no id is
			// empty, selected() then returns null.
			if (!selected.isEmpty() && skins.stream().noneMatch(skin -> skin.id().equals(selected))) {
				throw new IllegalArgumentException("Selected skin is absent");
			}
		}
	}

	private record Saved(int version, Map<UUID, Library> players) {
		Saved {
			players = Map.copyOf(players);
		}
	}

	private final Path file;
	private final Path images;
	/**
	 * Replaced only after the index file has been written, so a failed write leaves the old map in
	 * place.
	 */
	private Map<UUID, Library> players;

	public SkinStore(Path worldRoot) throws IOException {
		file = worldRoot.resolve("elrirel/skins.json");
		images = worldRoot.resolve("elrirel/skins");
		try {
			Saved saved = Files.exists(file)
					? JSON.fromJson(Files.readString(file), Saved.class)
					: new Saved(1, Map.of());
			if (saved == null || saved.version() != 1) {
				throw new IllegalArgumentException("Invalid skins schema");
			}
			players = saved.players();
		} catch (RuntimeException error) {
			// A parse or schema error stops construction rather than starting with an empty store
			// that a later commit would write over the saved skins.
			throw new IOException("Invalid skin store; refusing to reset skins", error);
		}
	}

	public int count(UUID player) {
		return library(player).skins().size();
	}

	/**
	 * Reads every PNG from skins/; one missing file makes the whole call throw IOException.
	 */
	public List<SavedSkin> list(UUID player) throws IOException {
		List<SavedSkin> result = new ArrayList<>();
		for (Skin skin : library(player).skins()) {
			result.add(read(skin));
		}
		return result;
	}

	/** The applied skin, or null for the default one. */
	public SavedSkin selected(UUID player) throws IOException {
		Library library = library(player);
		for (Skin skin : library.skins()) {
			if (skin.id().equals(library.selected())) {
				return read(skin);
			}
		}
		return null;
	}

	/** Saves a prepared PNG to the player's library; an image already there is returned as is. */
	public SavedSkin add(UUID player, String source, byte[] png)
			throws IOException, LimitReachedException {
		Library library = library(player);
		String id = HexFormat.of().formatHex(sha256(png));
		// The same bytes give the same id, so re-adding a stored PNG returns early without
		// touching the disk or the limit.
		for (Skin skin : library.skins()) {
			if (skin.id().equals(id)) {
				return new SavedSkin(id, skin.slim(), png);
			}
		}
		// The limit is checked after the duplicate search, so with 12 skins a re-add still
		// succeeds while a new 13th image throws.
		if (library.skins().size() >= MAX_SKINS) {
			throw new LimitReachedException();
		}
		// decode repeats the 64x64 check, so add rejects images that did not pass through
		// prepareImage.
		boolean slim = slim(decode(png));
		Files.createDirectories(images);
		// The PNG is written before the index. If commit then fails, the file stays in skins/
		// without being listed.
		write(images.resolve(id + ".png"), png);
		List<Skin> skins = new ArrayList<>(library.skins());
		skins.add(new Skin(id, source, slim));
		// Keeps the current selection, so adding a skin does not apply it.
		commit(player, new Library(library.selected(), skins));
		return new SavedSkin(id, slim, png);
	}

	/** Selects one of the player's skins; "" returns to the default skin. */
	public void apply(UUID player, String id) throws IOException, SkinNotFoundException {
		Library library = library(player);
		if (!id.isEmpty() && library.skins().stream().noneMatch(skin -> skin.id().equals(id))) {
			throw new SkinNotFoundException();
		}
		// The skin list stays as it is; only the selection changes.
		commit(player, new Library(id, library.skins()));
	}

	/** Checks a downloaded skin (a PNG of at most 64 KiB, 64x64) and re-encodes it as a plain ARGB PNG. */
	public static byte[] prepareImage(byte[] bytes) throws IOException {
		// The size is checked before any decoding.
		if (bytes.length > MAX_IMAGE_BYTES) {
			throw new IOException("Skin image is too large");
		}
		BufferedImage source = decode(bytes);
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		// Copying all 4096 pixels into a fresh ARGB image leaves behind any palette, metadata or
		// other chunks of the source.
		image.setRGB(0, 0, SIZE, SIZE, source.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE), 0, SIZE);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "png", output)) {
			throw new IOException("No PNG encoder");
		}
		// Re-encoding can make the file larger, so the cap is checked again.
		if (output.size() > MAX_IMAGE_BYTES) {
			throw new IOException("Skin image is too large");
		}
		return output.toByteArray();
	}

	// Reads a PNG, checking its size before decoding the pixels.
	private static BufferedImage decode(byte[] bytes) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			// Seek-forward-only input that ignores metadata. getWidth and getHeight read only the
			// header, so a wrongly sized image fails before its pixels are decoded.
			reader.setInput(input, true, true);
			if (reader.getWidth(0) != SIZE || reader.getHeight(0) != SIZE) {
				throw new IOException("Skin image is not 64x64");
			}
			return reader.read(0);
		} finally {
			// Releases the reader on every path, including after a failed read.
			reader.dispose();
		}
	}

	// Slim if the right arm's fourth front/back columns (x 54-55, y 20-31), unused by 3-pixel arms, are fully transparent.
	private static boolean slim(BufferedImage image) {
		for (int y = 20; y < 32; y++) {
			for (int x = 54; x < 56; x++) {
				// Shifting right by 24 leaves the alpha byte. Any of the 24 checked pixels (2
				// columns by 12 rows) with non-zero alpha makes the skin classic.
				if (image.getRGB(x, y) >>> 24 != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private static byte[] sha256(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	private Library library(UUID player) {
		return players.getOrDefault(player, EMPTY);
	}

	private SavedSkin read(Skin skin) throws IOException {
		return new SavedSkin(skin.id(), skin.slim(), Files.readAllBytes(images.resolve(skin.id() + ".png")));
	}

	/**
	 * Copies the map, changes one entry and writes the whole index before swapping players to the
	 * new unmodifiable map.
	 */
	private void commit(UUID player, Library library) throws IOException {
		Map<UUID, Library> next = new HashMap<>(players);
		next.put(player, library);
		Saved saved = new Saved(1, next);
		Files.createDirectories(file.getParent());
		write(file, (JSON.toJson(saved) + "\n").getBytes(StandardCharsets.UTF_8));
		players = saved.players();
	}

	private static void write(Path target, byte[] bytes) throws IOException {
		// The temporary file is created in the target's directory, so the move stays on one file
		// system. The finally block removes it if the move failed.
		Path temporary = Files.createTempFile(target.getParent(), ".skin-", ".tmp");
		try {
			Files.write(temporary, bytes);
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
}
