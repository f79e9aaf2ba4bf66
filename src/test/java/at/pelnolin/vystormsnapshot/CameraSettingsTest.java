/*
 * Changes camera settings in every way offered (panel selections, the format command, the chest
 * view, the swap-hands key and sneak-right-click) and reads them back from the held camera's lore.
 * It then turns off the swap-hands menu and checks the mistakes: an unoffered format and an empty
 * main hand.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: camera settings through the panel, the chest, the keys and /snapshot camera|format. */
class CameraSettingsTest {
    @TempDir Path dir;

    @Test void settingsGoOnTheHeldCamera() {
        try (Boot server = new Boot(dir)) {
            // All settings are changed first, and the lore is read once at the end.
            String out = server.run("join Steve op", "Steve /snapshot give", "Steve /snapshot camera",
                    "panel Steve select style sepia", "panel Steve select frame white", "panel Steve select timer 3",
                    "panel Steve select quality finest", "Steve /snapshot format 2x1", "inv Steve");
            assertTrue(out.contains("[panel Steve]     select style Style = color"), out);
            assertTrue(out.contains("[chat Steve] Format set to 2x1 (2 maps per photo)."), out);
            // The lore lists every choice just made, including the 2 paper a 2x1 photo takes.
            assertTrue(out.contains("main hand SPYGLASS x1 \"Camera\" lore [Left-click to take a photo · 2 × Paper, "
                    + "Style: Sepia · Format: 2x1 · Frame: White frame, Quality: Finest, /snapshot camera selfie-mode, "
                    + "Self-timer: 3 s, Sneak and right-click: settings, Swap-hands key: settings]"), out);
            // The chest view, opened by the swap-hands key and by sneak-right-click.
            out = server.run("core nopanel Steve", "swap Steve", "chest click Steve 1", "inv Steve");
            assertTrue(out.contains("[inventory Steve] opened \"Camera settings\""), out);
            // Clicking chest slot 1 moved the style from Sepia to Black and white.
            assertTrue(out.contains("Style: Black and white · Format: 2x1"), out);
            assertTrue(server.run("close Steve", "sneak Steve on", "click Steve right").contains("opened \"Camera settings\""));
            // Options: the swap-hands key swaps again instead of opening the menu, and the lore says so.
            out = server.run("close Steve", "sneak Steve off", "Steve /snapshot camera swap-menu", "swap Steve", "inv Steve");
            assertTrue(out.contains("[chat Steve] swap-menu ✗"), out);
            assertTrue(out.contains("off hand SPYGLASS x1 \"Camera\""), out);
            assertFalse(out.contains("opened") || out.contains("Swap-hands key"), out);
            // Mistakes: a format not offered, no camera in hand.
            out = server.run("swap Steve", "Steve /snapshot format 9x9", "slot Steve 4", "Steve /snapshot camera",
                    "Steve /snapshot format 2x2");
            assertTrue(out.contains("[chat Steve] Usage: /snapshot format WxH. You can use: 1x1, 2x1, 2x2, 3x2"), out);
            // Splitting with limit -1 yields 3 pieces for exactly 2 occurrences of the message.
            assertTrue(out.split("\\[chat Steve] Hold a camera in your main hand.", -1).length == 3, out);
        }
    }
}
