/*
 * Takes photos by administrator command from a fixed place and checks each way a command can be
 * refused. It then uses the Core admin module and form, and checks the stored pixels. A gold wall
 * at z = 8, spanning x -10 to 10 and y 60 to 90, gives the first photo a known colour, and the
 * form's photo faces away from it toward the sky.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.CollectionsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: photos an administrator takes from any place, by command, form or the Core admin module. */
class CaptureTest {
    @TempDir Path dir;

    @Test void capturesFromThatPlace() throws Exception {
        try (Boot server = new Boot(dir)) {
            // The bad lines are, in order: an unknown world, a non-number x, a NaN angle, an
            // unloaded chunk, format 9x9, quality best, an unknown player, and a non-operator's
            // form. Only the final 2x1 capture for Alex succeeds.
            String out = server.run("join Steve op", "join Alex", "fill world -10 60 8 10 90 8 GOLD_BLOCK",
                    "console /snapshot capture nether 0 70 0 0 0", "console /snapshot capture world x 70 0 0 0",
                    "console /snapshot capture world 0 70 0 0 NaN", "console /snapshot capture world 100000 70 0 0 0",
                    "console /snapshot capture world 0 70 0 0 0 9x9", "console /snapshot capture world 0 70 0 0 0 1x1 best",
                    "console /snapshot capture world 0 70 0 0 0 1x1 normal Nobody", "Alex /snapshot capture-form",
                    "console /snapshot capture world 0 70 0 0 0 2x1 normal Alex");
            assertTrue(out.contains("[console] Unknown world: nether") && out.contains("[console] That chunk is not loaded."), out);
            // The non-number x and the NaN angle both give the usage line.
            assertEquals(2, count(out, "[console] Usage: /snapshot capture WORLD"), out);
            assertEquals(2, count(out, "[console] Unknown format or quality."), out);
            assertTrue(out.contains("[console] Unknown player.") && !out.contains("[dialog Alex]"), out);
            assertTrue(server.until("[console] Captured photo").contains("[console] Captured photo 0 (maps 0, 1)."));
            out = server.run("inv Alex");
            assertTrue(out.contains("FILLED_MAP x1 \"Photo\" map 0") && out.contains("FILLED_MAP x1 \"Photo\" map 1"), out);

            // The form and the admin module, beside Steve and facing away from the wall.
            out = server.run("core admin", "core admin run Steve snapshot capture", "dialog Steve button 0 x=5 yaw=180 quality=normal");
            assertTrue(out.contains("capture: /snapshot capture-form") && out.contains("input x (X, max 128) = 0.5"), out);
            server.until("[chat Steve] Captured photo 2 (maps 2).");
            // Row 64 of map 0 shows the wall straight ahead, and row 2 of map 2 shows sky.
            int wall = pixel(server, 0, 64), sky = pixel(server, 2, 2);
            // getRGB packs colours as ARGB, so >> 16 & 255 is red and & 255 is blue; gold shows
            // high red and low blue.
            assertTrue((wall >> 16 & 255) > 150 && (wall & 255) < 100, Integer.toHexString(wall));
            assertTrue((sky & 255) > (sky >> 16 & 255), Integer.toHexString(sky));
        }
    }

    /** The stored colour at the middle column of the map. */
    private static int pixel(Boot server, int map, int y) throws Exception {
        BufferedImage image = ImageIO.read(server.data().resolve("photos/" + map + ".png").toFile());
        return image.getRGB(64, y);
    }
}
