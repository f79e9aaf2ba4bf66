/*
 * Drives the album end to end through console lines. album() takes a real 2x1 photo, then walks
 * the panel's print and tile buttons, the world filter in the chest view and the caption-search
 * switch. pagesWorldsAndSearch() seeds 49 entries on disk before the server boots, then checks
 * chest paging, a case-insensitive world filter and search. The photo and seed helpers are static
 * so other tests can reuse them; CaptionTest calls photo.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PaperServer;

/** J6: the album, its pages, world filter and search. */
class AlbumTest {
    @TempDir Path dir;

    /** The output without the Mojang stand-in's lines, which skin fetches print at any moment. */
    static String quiet(String out) {
        // Drops each whole line that starts with "[mojang]", newline included, so that
        // neighbouring chest slots stay one contiguous substring; e.g. "a\n[mojang] x\nb\n"
        // becomes "a\nb\n".
        return out.replaceAll("\\[mojang][^\n]*\n", "");
    }

    /** NAME joins with a camera and 9 film, runs the lines and takes a photo; its first map lands in slot 2. */
    static String photo(Boot server, String name, String... lines) {
        // These set-up lines run before the caller's lines, so the caller can change the camera
        // first, as album() does with /snapshot format 2x1.
        server.run("join " + name, "console /snapshot give " + name, "give " + name + " paper 9");
        server.run(lines);
        // until keeps ticking until "photo is ready" appears, and fails the test after 30 seconds
        // without it.
        return server.run("click " + name + " left air") + server.until("photo is ready");
    }

    /** An album as earlier runs left it: photo i on map i (a grey picture), each "NAME WORLD[, more YAML fields]". */
    static void seed(Path dir, String... photos) throws IOException {
        // album.yml is built as one flow map per photo under photos:, keyed by the quoted index.
        StringBuilder maps = new StringBuilder(), album = new StringBuilder("photos:\n");
        Path folder = Files.createDirectories(dir.resolve("plugins/VystormSnapshot/photos"));
        for (int i = 0; i < photos.length; i++) {
            // E.g. "Ann world, part: 1/2, width: 2" gives p = ["Ann", "world, part: 1/2, width:
            // 2"] and w = ["world", "part: 1/2, width: 2"]. The remainder is appended verbatim as
            // extra YAML fields; "Ann world" leaves w with one element and adds nothing.
            String[] p = photos[i].split(" ", 2), w = p[1].split(", ", 2);
            ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", folder.resolve(i + ".png").toFile());
            // maps.txt goes in the server directory itself, not the plug-in folder, with one "i
            // world" line per photo.
            maps.append(i).append(" world\n");
            album.append("  '").append(i).append("': {by: ").append(PaperServer.idOf(p[0])).append(", name: ").append(p[0])
                    .append(", world: ").append(w[0]).append(", date: '2024-01-01'").append(w.length > 1 ? ", " + w[1] : "").append("}\n");
        }
        Files.writeString(dir.resolve("maps.txt"), maps);
        Files.writeString(folder.resolve("album.yml"), album);
    }

    @Test void album() throws IOException {
        try (Boot server = new Boot(dir)) {
            photo(server, "Ann", "Ann /snapshot format 2x1");
            // The 2x1 format makes the photo span two maps, which the "Maps: 2" check relies on.
            String out = server.run("Ann /snapshot", "panel Ann click print-all", "panel Ann click print-all confirm",
                    "panel Ann click tiles", "chest click Ann 1", "tick", "inv Ann");
            assertTrue(out.contains("Photo #0 · Ann") && out.contains("Maps: 2") && out.contains("button publish"), out);
            // After print-all and the tiles click, the inventory shows 4 paper and the two parts
            // in stacks of 2 and 3.
            assertTrue(out.contains("PAPER x4") && out.contains("x2 \"Photo 1/2 · 2×1") && out.contains("x3 \"Photo 2/2 · 2×1"), out);
            out = server.run("core nopanel Ann", "Ann /snapshot album nether", "Ann /snapshot album world",
                    "chest click Ann 0 shift", "chest click Ann 0 shift-right", "tick", "chest click Ann 49", "tick",
                    "chest click Ann 47", "tick", "chest Ann", "chest click Ann 0", "tick", "inv Ann");
            // The nether filter finds no photos and the world filter finds the one just taken.
            assertTrue(out.contains("\"Album: nether (0) 1/1\"") && out.contains("\"Album: world (1) 1/1\"") && out.contains("opened \"Photo\""), out);
            assertTrue(out.contains("0: GRASS_BLOCK x1 \"world\"") && out.contains("PAPER x2") && out.contains("x3 \"Photo 1/2"), out);
            // The second part is stored as its own album entry marked part: 2/2.
            assertTrue(Files.readString(server.data().resolve("photos/album.yml")).contains("part: 2/2"));
            out = server.run("Ann /snapshot search beach", "core set VystormSnapshot caption-search.enabled false", "Ann /snapshot search beach");
            // The same search first shows an empty result page, then is refused once
            // caption-search is off.
            assertTrue(out.contains("\"Search results (0) 1/1\"") && out.contains("[chat Ann] This feature is turned off."), out);
        }
    }

    @Test void pagesWorldsAndSearch() throws IOException {
        // 45 plain photos, one two-part photo (maps 45 and 46), a captioned photo in world zeta,
        // and one of Bob's: 49 entries in all.
        List<String> photos = new ArrayList<>(Collections.nCopies(45, "Ann world"));
        photos.addAll(List.of("Ann world, part: 1/2, width: 2", "Ann world, part: 2/2, width: 2",
                "Ann zeta, caption: Sunset at Sea", "Bob world, caption: Sunset"));
        seed(dir, photos.toArray(String[]::new));
        try (Boot server = new Boot(dir)) {
            String out = server.run("join Ann", "Ann /snapshot", "panel Ann click next");
            assertTrue(out.contains("*0 Sunset at Sea · Ann") && out.contains("Page 1 of 6") && out.contains("Page 2 of 6"), out);
            out = server.run("core nopanel Ann", "Ann /snapshot", "chest Ann");
            // Ann's album counts 47: her 48 entries, with part 2/2 (map 46) folded into its first
            // part. Newest comes first, so map 47 is in slot 0, and slot 53 holds the arrow to
            // page 2.
            assertTrue(out.contains("\"Album (47) 1/2\"") && out.contains("0: FILLED_MAP x1 \"Photo\" map 47 ")
                    && out.contains("1: FILLED_MAP x1 \"Photo 1/2 · 2×1 · ↔ 1 ↕ 1\" map 45 ") && out.contains("53: ARROW x1 \"Page 2\"") && !out.contains("map 46"), out);
            out = server.run("chest click Ann 53", "chest Ann", "chest click Ann 45");
            // Page 2 holds only maps 1 and 0: 45 slots on page 1 plus 2 here makes 47.
            assertTrue(out.contains("\"Album (47) 2/2\"") && out.contains("0: FILLED_MAP x1 \"Photo\" map 1 ")
                    && out.contains("1: FILLED_MAP x1 \"Photo\" map 0 ") && !out.contains("2: FILLED_MAP") && out.contains("\"Album (47) 1/2\""), out);
            out = server.run("Ann /snapshot album ZETA", "chest Ann", "Ann /snapshot search sunset", "chest Ann",
                    "chest click Ann 47", "tick", "chest Ann");
            // "ZETA" matches world zeta despite the case. Bob's map 48 never shows, although its
            // caption also contains Sunset.
            assertTrue(out.contains("\"Album: ZETA (1) 1/1\"") && out.contains("\"Search results (1) 1/1\""), out);
            assertFalse(out.contains("map 48"), out);
            assertTrue(quiet(out).contains("0: GRASS_BLOCK x1 \"world\"\n  1: GRASS_BLOCK x1 \"zeta\""), out);
        }
    }
}
