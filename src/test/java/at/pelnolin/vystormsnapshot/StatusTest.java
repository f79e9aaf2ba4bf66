/*
 * Checks /snapshot status on a fresh server. It covers the texture, download, skin and quality
 * lines and the count of photos still developing. It then covers the render statistics of a
 * finished capture and the storage report, with its per-map details, error answers and archiving.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: the status report and its storage details. */
class StatusTest {
    @TempDir Path dir;

    @Test void reportsTexturesRendersAndStorage() {
        try (Boot server = new Boot(dir)) {
            String out = server.run("console /snapshot status", "console /snapshot capture world 0 70 0 0 0 1x1 normal");
            assertTrue(out.contains("[console] Block textures: missing, expected at " + server.data().resolve("textures.zip")), out);
            assertTrue(out.contains("[console] Mojang download: off") && out.contains("[console] Player skins: 0 cached"), out);
            assertTrue(out.contains("[console] Quality: Fine (levels normal, fine, finer, finest), 5.0 ms per tick, 0 photos developing"), out);
            // The capture queued just before is still developing, so the second status counts it.
            assertTrue(server.run("console /snapshot status").contains(", 1 photos developing"));
            server.until("[console] Captured photo 0");
            out = server.run("console /snapshot status", "console /snapshot status storage");
            // 16,384 is 128 × 128, the pixel count of one map image.
            assertTrue(out.contains("[console] Render 1x1 normal: 16,384 rays, "), out);
            // The storage sum is worked out in the background.
            server.until("[console] 1 stored maps, ");
            out = server.run("console /snapshot status storage 0", "console /snapshot status storage 7",
                    "console /snapshot status storage x", "console /snapshot status bogus");
            // Map 0 belongs to no gallery, contest or collection.
            assertTrue(out.contains("[console] Maps [0] · gallery ✗ · contest ✗ · collections []"), out);
            assertTrue(out.contains("[console] No stored photo for map 7.") && out.contains("[console] No stored photo for map x."), out);
            assertTrue(out.contains("[console] /snapshot status storage [ID] [archive]"), out);
            // Archiving moves the image into photos/archive, so the original path no longer
            // exists.
            assertTrue(server.run("console /snapshot status storage 0 archive").contains("[console] Archived maps [0]."));
            assertTrue(Files.isRegularFile(server.data().resolve("photos/archive/0.png")));
            assertFalse(Files.exists(server.data().resolve("photos/0.png")));
        }
    }
}
