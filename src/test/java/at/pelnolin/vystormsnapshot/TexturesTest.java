package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15 block textures, J16 the vanilla texture download, and the pack rules they rest on. */
class TexturesTest {
    static final int RED = 0xC03030, BLUE = 0x3030C0, WHITE = 0xFFFFFF;
    @TempDir Path dir;

    /** Clicks with the player's camera and ticks until the photo is developed. */
    static String shoot(Boot server, String player) {
        // The click output alone may not hold the result, because developing takes ticks, so until
        // keeps ticking until the player's action bar shows a line starting with "Your ".
        return server.run("click " + player + " left") + server.until("[actionbar " + player + "] Your ");
    }

    /** The map as its viewer sees it. */
    static BufferedImage map(Boot server, int id) throws IOException {
        Path png = server.dir.resolve("map" + id + ".png");
        server.run("map " + id + " " + png);
        return ImageIO.read(png.toFile());
    }

    /** Mean red, green and blue of the map's middle. */
    static int[] mean(BufferedImage image) {
        int[] sum = new int[3];
        // Only the middle 32x32 of the 128x128 map is read, so map edges and borders do not weigh
        // in.
        for (int y = 48; y < 80; y++) for (int x = 48; x < 80; x++)
            for (int c = 0; c < 3; c++) sum[c] += image.getRGB(x, y) >> 16 - 8 * c & 0xFF;
        // 32 x 32 = 1024 pixels were summed, so each channel becomes its mean in 0..255.
        for (int c = 0; c < 3; c++) sum[c] /= 1024;
        return sum;
    }

    /** A 16x16 texture, its left half the first colour, its right half the last. */
    static byte[] png(int left, int right) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Columns 0 to 7 take the left colour and 8 to 15 the right, which lets a face's uv pick
        // one half.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, x < 8 ? left : right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A zip of name, content pairs under assets/minecraft/ (content: byte[] or text). */
    static void pack(Path file, Object... entries) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries come in name, content pairs; an odd count fails at entries[i + 1] with an
            // index exception.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/minecraft/" + entries[i]));
                // A byte[] is written as it is; anything else is written as its text in UTF-8,
                // which is how the JSON strings go in.
                zip.write(entries[i + 1] instanceof byte[] b ? b : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A pack whose grass block is red all over. */
    static void redGrass(Path file) throws IOException {
        // The blockstate's "" variant sends every grass block to one model whose up face names
        // #all, which the model's textures map to block/red.
        pack(file, "textures/block/red.png", png(RED, RED), "blockstates/grass_block.json",
                "{\"variants\":{\"\":{\"model\":\"block/grass_block\"}}}", "models/block/grass_block.json",
                "{\"textures\":{\"all\":\"block/red\"},\"elements\":[{\"faces\":{\"up\":{\"texture\":\"#all\"}}}]}");
    }

    @Test void photosUseThePackAfterReload() throws IOException {
        try (Boot s = new Boot(dir)) {
            // Cooldown 0 and two papers let the second photo follow the first at once, so the
            // photos land on maps 0 and 1.
            s.run("join Steve op", "core set VystormSnapshot cooldown-seconds 0", "move Steve 0 64 0 0 90",
                    "Steve /snapshot give", "give Steve paper 2");
            String out = shoot(s, "Steve");
            // With no pack yet, the photo's message names the path where a textures.zip would be
            // read.
            assertTrue(out.contains("until a texture pack is at " + s.data().resolve("textures.zip")), out);
            int[] grass = mean(map(s, 0));
            // Without textures grass is drawn in a flat colour that holds more green than red.
            assertTrue(grass[1] > grass[0], "flat grass colour");
            redGrass(s.data().resolve("textures.zip"));
            // The new pack is read only on reload, and reading takes time, so status is polled
            // until it names the pack.
            s.run("Steve /snapshot reload");
            s.until("Block textures: 1 from " + s.data().resolve("textures.zip"), "Steve /snapshot status");
            out = shoot(s, "Steve");
            assertFalse(out.contains("until a texture pack"), out);
            int[] red = mean(map(s, 1));
            // Red must be over twice green and blue, which the flat grass colour is not.
            assertTrue(red[0] > 2 * red[1] && red[0] > 2 * red[2], red[0] + " " + red[1] + " " + red[2]);
        }
    }

    @Test void downloadsTheVanillaTextures() throws IOException {
        Boot s = new Boot(dir);
        try {
            String set = "core set VystormSnapshot rendering.vanilla-textures.", status = "Steve /snapshot status";
            Path pack = s.data().resolve("textures.zip");
            s.run("join Steve op");
            // Download on but not accepted leaves the download in its consent state, and status
            // asks for the acceptance.
            assertTrue(s.run(set + "download true", status).contains(
                    "Mojang download: set rendering.vanilla-textures.accept-download to true to allow it"));
            redGrass(pack);
            String out = s.run(set + "accept-download true", status);
            // A textures.zip that no finished download recorded is left alone as the operator's
            // own file.
            assertTrue(out.contains("Mojang download: not needed, " + pack + " is your own file"), out);
            Files.delete(pack);
            s.run("mojang down", "Steve /snapshot reload");
            s.until("Mojang download failed: piston-meta.mojang.com answered HTTP 503. Retry in ", status);
            // A reload tries again at once.
            out = s.run("mojang hold", "Steve /snapshot reload", status);
            assertTrue(out.matches("(?s).*Mojang download: (checking|1\\.21\\.4, \\d+% of).*"), out);
            s.until("Mojang download: 1.21.4, ", status);
            s.run("mojang up");
            out = s.until("Block textures: 11 from " + pack, status);
            assertTrue(out.contains("Mojang download: 1.21.4 done ("), out);
            // The finished download is remembered in the cache record with its version.
            assertTrue(Files.readString(s.data().resolve("cache/vanilla-textures.yml")).contains("1.21.4"));
            // The pack it wrote is not fetched again after a restart.
            out = s.run("restart") + s.until("Block textures: 11", status);
            // After the restart the record matches the pack's path, size and version, so status
            // reports it done and no request to Mojang shows in the output.
            assertTrue(out.contains("Mojang download: 1.21.4 done (") && !out.contains("GET https://piston"), out);
            // A version Mojang does not list is not retried.
            s.run(set + "version 0.1");
            // Changed settings start a fresh download; a version missing from the manifest fails
            // without a planned retry.
            s.until("Mojang download failed: Mojang lists no Minecraft version 0.1 (rendering.vanilla-textures.version)", status);
        } finally {
            s.run("mojang up");
            s.close();
        }
    }

    @Test void readsAPack() throws IOException {
        Path file = dir.resolve("pack.zip");
        pack(file, "textures/block/half.png", png(RED, BLUE), "textures/block/white.png", png(WHITE, WHITE),
                "sounds/ignored.ogg", "x", "models/block/base.json",
                "{\"elements\":[{\"faces\":{\"up\":{\"texture\":\"#top\"},\"south\":{\"texture\":\"#side\",\"uv\":[8,0,16,16]}}}]}",
                "models/block/log.json",
                "{\"parent\":\"minecraft:block/base\",\"textures\":{\"side\":\"minecraft:block/half\",\"top\":\"#end\",\"end\":\"block/white\"}}",
                "blockstates/log.json", "{\"variants\":{\"axis=y\":{\"model\":\"block/log\"},\"axis=x\":{\"model\":\"block/log\",\"x\":90},"
                        + "\"axis=z\":{\"model\":\"block/log\",\"y\":90}}}",
                "models/block/grass.json", "{\"textures\":{\"t\":\"block/white\"},\"elements\":[{\"faces\":{\"up\":{\"texture\":\"#t\",\"tintindex\":0}}}]}");
        // Loaded straight from the file, without a server.
        BlockTextures textures = BlockTextures.load(file);
        assertEquals(2, textures.size());
        // Parent chain and #references.
        assertEquals(WHITE, textures.sample("minecraft:log[axis=y]", BlockFace.UP, .75, 1, .5, 0));
        // x=90 turns the model's south face up; its uv takes the right (blue) half.
        assertEquals(BLUE, textures.sample("minecraft:log[axis=x]", BlockFace.UP, .25, 1, .5, 0));
        // y=90 turns the model's south face west, and nothing faces east.
        assertNotEquals(7, textures.sample("minecraft:log[axis=z]", BlockFace.WEST, 0, .5, .5, 7));
        assertEquals(7, textures.sample("minecraft:log[axis=z]", BlockFace.EAST, 1, .5, .5, 7));
        // A tinted face takes the fallback colour as tint.
        assertEquals(0x408020, textures.sample("minecraft:grass", BlockFace.UP, .5, 1, .5, 0x408020));
        // No face on that side, no such block: the fallback.
        assertEquals(7, textures.sample("minecraft:log[axis=y]", BlockFace.DOWN, .5, 0, .5, 7));
        assertEquals(7, textures.sample("minecraft:stone", BlockFace.UP, .5, 1, .5, 7));
        // The file is rewritten with only a model that is not valid JSON.
        pack(file, "models/block/bad.json", "{");
        // The load fails, and its message names the broken entry so an operator can find it.
        assertTrue(assertThrows(IOException.class, () -> BlockTextures.load(file)).getMessage().contains("models/block/bad.json"));
    }
}
