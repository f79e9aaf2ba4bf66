/*
 * Checks both ways of getting a camera, /snapshot give and the crafting grid, with names and lore
 * taken from the player's language file. It also checks that an unmarked spyglass takes no photo,
 * and the messages for an unknown player and a full inventory.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: a camera from /snapshot give and from the crafting grid, in the player's language. */
class CameraGiveTest {
    @TempDir Path dir;

    @Test void givesAndCraftsACamera() throws IOException {
        // The German file is written before boot and overrides just two keys, which Alex sees
        // after switching to de_de.
        Path german = dir.resolve("plugins/VystormSnapshot/lang/de.yml");
        Files.createDirectories(german.getParent());
        Files.writeString(german, "camera-name: Kamera\ncamera-lore-left: Linksklick für ein Foto\n");
        try (Boot server = new Boot(dir)) {
            // The grid reads row by row: a glass pane top centre, redstone bottom centre, iron
            // ingots in the other seven slots.
            String out = server.run("join Steve op", "join Alex", "locale Alex de_de",
                    "craft Alex IRON_INGOT IRON_INGOT IRON_INGOT IRON_INGOT GLASS_PANE IRON_INGOT IRON_INGOT REDSTONE IRON_INGOT",
                    "Steve /snapshot give Alex", "inv Alex");
            assertTrue(out.contains("recipes [vystormsnapshot:camera]"), out);
            assertTrue(out.contains("[craft Alex] SPYGLASS x1 \"Kamera\" lore [Linksklick für ein Foto"), out);
            assertTrue(out.contains("[chat Steve] Gave a camera to Alex."), out);
            assertTrue(out.contains("main hand SPYGLASS x1 \"Kamera\" lore [Linksklick für ein Foto · 1 × "), out);
            // Only the marked spyglass is a camera.
            out = server.run("give Steve SPYGLASS", "give Steve PAPER", "click Steve left");
            assertFalse(out.contains("Developing"), out);
            // Mistakes: an unknown player, a full inventory.
            out = server.run("console /snapshot give Nobody", "give Alex STONE 2304", "Steve /snapshot give Alex");
            assertTrue(out.contains("[console] Unknown player."), out);
            assertTrue(out.contains("[chat Steve] Alex has no room for a camera."), out);
        }
    }
}
