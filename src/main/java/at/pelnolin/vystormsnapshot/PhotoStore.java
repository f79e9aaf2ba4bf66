/*
 * Stores 128×128 map images as PNG files named by numeric id, in a folder with an "archive"
 * subfolder beneath it. Every lookup goes through file(), which prefers the active copy, then the
 * archived one. save converts palette bytes to RGB through a caller-supplied function and hands
 * the encoded PNG to the injected Writer. saveLater queues those saves on one lazily created
 * background thread, and close drains that queue. load and later read images back, and preview
 * downsamples a grid of stored maps into a small RGB array.
 */
package at.pelnolin.vystormsnapshot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class PhotoStore {
	private final Path folder;
	private final Writer files;
	private ExecutorService writer;

	interface Writer {
		void write(Path file, byte[] bytes) throws IOException;
	}

	PhotoStore(Path folder, Writer files) {
		this.folder = folder;
		this.files = files;
	}

	/**
	 * When neither copy exists this returns the active path, so a first save lands in the main
	 * folder and load reports the map as missing.
	 */
	Path file(int mapId) {
		Path active = folder.resolve(mapId + ".png");
		if (Files.isRegularFile(active)) return active;
		Path archived = folder.resolve("archive").resolve(mapId + ".png");
		return Files.isRegularFile(archived) ? archived : active;
	}

	void archive(List<Integer> maps) throws IOException {
		Path archive = Files.createDirectories(folder.resolve("archive"));
		for (int id : maps) {
			Path active = folder.resolve(id + ".png");
			Path target = archive.resolve(id + ".png");
			// Skips an id only when it has no active file but already has an archived one; every
			// other case is left to Files.move, which throws on a missing source or an existing
			// target.
			if (Files.isRegularFile(active) || !Files.isRegularFile(target)) Files.move(active, target);
		}
	}

	void save(int mapId, byte[] pixels, IntUnaryOperator toRgb) throws IOException {
		Files.createDirectories(folder);
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		// Byte i goes to column i % 128 and row i / 128, so i = 130 lands at (2, 1); more than
		// 16384 bytes would address a row past 127 and make setRGB throw.
		for (int i = 0; i < pixels.length; i++)
			image.setRGB(i % 128, i / 128, toRgb.applyAsInt(pixels[i]));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO.write returns false rather than throwing when no encoder handles the format.
		if (!ImageIO.write(image, "png", png)) throw new IOException("No PNG writer available");
		// Because the path comes from file(), re-saving an archived map overwrites the archived
		// copy instead of creating a new active one.
		files.write(file(mapId), png.toByteArray());
	}

	/**
	 * Synchronized so lazy creation of the executor cannot race with close; saves run one at a
	 * time in submission order, and a failure goes to the consumer and completes the future with
	 * false.
	 */
	synchronized CompletableFuture<Boolean> saveLater(int mapId, byte[] pixels, IntUnaryOperator toRgb,
			Consumer<Exception> failed) {
		if (writer == null)
			writer = Executors.newSingleThreadExecutor(task -> {
				Thread thread = new Thread(task, "snapshot-photo-writer");
				thread.setDaemon(true);
				return thread;
			});
		return CompletableFuture.supplyAsync(() -> {
			try {
				save(mapId, pixels, toRgb);
				return true;
			} catch (Exception exception) {
				failed.accept(exception);
				return false;
			}
		}, writer);
	}

	/** Waits for accepted saves to finish; false on timeout or interrupt. */
	synchronized boolean close(long millis) {
		if (writer == null) return true;
		writer.shutdown();
		try {
			return writer.awaitTermination(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException interrupted) {
			// Restores the interrupt flag that awaitTermination cleared.
			Thread.currentThread().interrupt();
			return false;
		} finally {
			// Clearing the executor in every outcome lets a later saveLater start a fresh one.
			writer = null;
		}
	}

	int[] load(int mapId) throws IOException {
		Path file = file(mapId);
		if (!Files.exists(file)) return null;
		BufferedImage image = ImageIO.read(file.toFile());
		// Unreadable files and images of any other size are treated the same as a missing map.
		if (image == null || image.getWidth() != 128 || image.getHeight() != 128) return null;
		int[] rgb = new int[128 * 128];
		// The mask drops the alpha byte so values compare as plain 24-bit RGB.
		for (int i = 0; i < rgb.length; i++) rgb[i] = image.getRGB(i % 128, i / 128) & 0xffffff;
		return rgb;
	}

	/**
	 * Nothing is read until the supplier is called; match maps each RGB value to a palette index,
	 * and the byte cast keeps its low 8 bits.
	 */
	Supplier<byte[]> later(int mapId, IntUnaryOperator match, Consumer<IOException> onFailure) {
		return () -> {
			try {
				int[] rgb = load(mapId);
				if (rgb == null) return null;
				byte[] pixels = new byte[rgb.length];
				for (int i = 0; i < rgb.length; i++) pixels[i] = (byte) match.applyAsInt(rgb[i]);
				return pixels;
			} catch (IOException failure) {
				onFailure.accept(failure);
				return null;
			}
		};
	}

	List<Integer> ids() throws IOException {
		Set<Integer> out = new LinkedHashSet<>();
		for (Path directory : List.of(folder, folder.resolve("archive"))) {
			if (!Files.isDirectory(directory)) continue;
			try (Stream<Path> files = Files.list(directory)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String name = file.getFileName().toString();
					if (!name.endsWith(".png")) continue;
					try {
						// Removes the ".png" suffix and skips names that are not integers; the set
						// removes ids found in both folders and keeps main-folder ids first.
						out.add(Integer.parseInt(name.substring(0, name.length() - 4)));
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		return List.copyOf(out);
	}

	int[][] preview(List<Integer> maps, int across) throws IOException {
		// Maps are laid out row-major with across columns. across must be positive and maps must
		// hold at least across ids, because down becomes a divisor.
		int down = maps.size() / across;
		// For example, 4 maps with across 2 give down 2, width min(40, 32) = 32 and height min(24,
		// 32) = 24.
		int width = Math.max(1, Math.min(40, 32 * across / down));
		int height = Math.max(1, Math.min(24, width * down / across));
		int[][] image = new int[height][width];
		for (int tile = 0; tile < maps.size(); tile++) {
			int[] rgb = load(maps.get(tile));
			if (rgb == null) throw new IOException("Missing map " + maps.get(tile));
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					// Scales the preview pixel into the combined across·128 by down·128 grid; the
					// next check keeps only pixels that fall on the current tile, so each map is
					// loaded once.
					int px = x * across * 128 / width, py = y * down * 128 / height;
					if (py / 128 * across + px / 128 != tile) continue;
					image[y][x] = rgb[py % 128 * 128 + px % 128];
				}
		}
		return image;
	}
}
