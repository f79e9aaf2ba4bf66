/*
 * Checks format parsing and quality fitting directly, then on a booted server checks two
 * behaviours. Formats with more maps than big-photos.max-maps need vystormsnapshot.format.large. A
 * photo whose sample count is too large at the chosen quality is developed at a lower one.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Formats, big-photos.max-maps with vystormsnapshot.format.large, and quality fitting. */
class FormatQualityTest {
    @TempDir Path dir;

    @Test void formatAndQualityRules() {
        // parse trims spaces, accepts an upper-case X and returns width and height.
        assertArrayEquals(new int[] {3, 2}, Format.parse(" 3X2 "));
        assertArrayEquals(new int[] {8, 1}, Format.parse("8x1"));
        // null, a zero side, a side of 9, a missing height and a third part all give null. 8x1,
        // above, is accepted.
        for (String wrong : Arrays.asList(null, "0x4", "9x1", "3x", "3x2x1")) assertNull(Format.parse(wrong), wrong);
        // One map is 16384 samples and the budget is 1048576. FINEST fits 4 maps but not 6, where
        // FINER is used, and FINE at 64 maps gives NORMAL. A null request gives NORMAL.
        long map = 128 * 128, max = 1 << 20;
        assertEquals(Quality.FINEST, Quality.fitting(Quality.FINEST, 4 * map, max));
        assertEquals(Quality.FINER, Quality.fitting(Quality.FINEST, 6 * map, max));
        assertEquals(Quality.NORMAL, Quality.fitting(Quality.FINE, 64 * map, max));
        assertEquals(Quality.NORMAL, Quality.fitting(null, map, max));
        assertEquals(Quality.FINEST, Quality.parse(" Finest "));
        // Unknown names and repeats are dropped and the first order is kept. With nothing valid,
        // only NORMAL remains.
        assertEquals(List.of(Quality.FINER, Quality.NORMAL), Quality.list(List.of("finer", "bogus", "normal", "FINER")));
        assertEquals(List.of(Quality.NORMAL), Quality.list(List.of("bogus")));
    }

    @Test void largeFormatsNeedThePermission() {
        try (Boot server = new Boot(dir)) {
            // 3x2 is 6 maps, more than max-maps 4, so Alex is refused without the permission. The
            // usage lists the accepted formats, with "2X1" written as 2x1.
            String out = server.run(TakePhotoTest.NO_SKINS, "core set VystormSnapshot cooldown-seconds 0",
                    "core set VystormSnapshot render-milliseconds-per-tick 40",
                    "core set VystormSnapshot formats [1x1, 2X1, 3x2, 9x1, 3x]",
                    "core set VystormSnapshot big-photos.max-maps 4", "join Alex", "console /snapshot give Alex",
                    "give Alex PAPER 10", "Alex /snapshot format 3x2");
            assertTrue(out.contains("[chat Alex] Usage: /snapshot format WxH. You can use: 1x1, 2x1"), out);
            out = server.run("perm Alex +vystormsnapshot.format.large", "Alex /snapshot format 3x2",
                    "Alex /snapshot camera", "panel Alex select quality finest", "inv Alex", "click Alex left");
            assertTrue(out.contains("[chat Alex] Format set to 3x2 (6 maps per photo)."), out);
            // Six maps at finest exceed max-samples-per-photo: the camera and the photo use finer.
            assertTrue(out.contains("Quality: Finer"), out);
            assertTrue(out.contains("[actionbar Alex] Developing at Finer quality..."), out);
            // Paper is still 10 while developing, and after the 6-map photo it is 4, one sheet per
            // map.
            assertTrue(out.contains("PAPER x10"), out);
            out = server.until("Your 3x2 photo is ready (6 maps).")
                    + server.run("console /snapshot status", "inv Alex");
            assertTrue(out.contains("[console] Render 3x2 finer: "), out);
            assertTrue(out.contains("FILLED_MAP x1 \"Photo 6/6 · 3×2") && out.contains("PAPER x4"), out);
            // Without the permission the camera falls back to 1x1 after a warning.
            out = server.run("perm Alex -vystormsnapshot.format.large", "click Alex left", "click Alex left", "inv Alex");
            assertTrue(out.contains("[chat Alex] You can't use this camera's format. Click again to take a 1x1 photo."), out);
            assertTrue(out.contains("[actionbar Alex] Developing..."), out);
            assertTrue(out.contains("PAPER x3") && out.contains("Format: 1x1"), out);
        }
    }
}
