/*
 * Checks how the plugin takes up changed settings and data files on a running test server.
 * Settings changed through the core editor, or written to config.yml and then reloaded, take
 * effect. A config with a YAML error is refused and the old settings stay. Album, gallery and map
 * files that cannot be read at start are rejected on reload with the parser's message, then
 * repaired and reloaded. Each test boots its own server in a temporary folder and checks console,
 * chat and tab output as well as the files themselves.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.CollectionsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.PaperServer;

/** J14: reload and the Core settings editor; YAML problems and the repair of data files. */
class ReloadTest {
    @TempDir Path dir;

    @Test void reloadAndSettingsEditor() throws Exception {
        try (Boot server = new Boot(dir)) {
            // Turning collections off through the core editor takes effect at once. Help drops the
            // albums line, the command answers that the feature is off, and tab completion of "al"
            // offers only album.
            String out = server.run("join Steve", "core set VystormSnapshot collections.enabled false", "Steve /snapshot help",
                    "Steve /snapshot albums", "tab Steve /snapshot al");
            assertTrue(out.contains("[console] VystormSnapshot collections.enabled set and loaded"), out);
            assertFalse(out.contains("/snapshot albums ["), out);
            assertTrue(out.contains("[chat Steve] This feature is turned off.") && out.contains("[tab] album\n"), out);
            Path config = server.data().resolve("config.yml");
            // The file is edited directly, so nothing changes until /snapshot reload reads it. The
            // status line then shows the new render budget.
            Files.writeString(config, Files.readString(config).replace("enabled: false", "enabled: true")
                    .replace("render-milliseconds-per-tick: 5.0", "render-milliseconds-per-tick: 7.5"));
            out = server.run("console /snapshot reload", "Steve /snapshot help", "console /snapshot status");
            assertTrue(out.contains("[console] Reloaded.") && out.contains("/snapshot albums ["), out);
            assertTrue(out.contains(", 7.5 ms per tick"), out);
        }
    }

    @Test void brokenConfigKeepsTheOldSettings() throws Exception {
        try (Boot server = new Boot(dir)) {
            Path config = server.data().resolve("config.yml");
            // The broken text both adds a YAML error and turns collections off, so the albums line
            // still shown in help proves the old settings survived the refused reload.
            String good = Files.readString(config), broken = good.replace("rows-per-tick: 8", "rows-per-tick: 8: 9")
                    .replace("collections:\n  enabled: true", "collections:\n  enabled: false");
            // Gives the 1-based line number of rows-per-tick: splitting the text before it on
            // newlines counts its lines, so two newlines before it give 3.
            int line = good.substring(0, good.indexOf("rows-per-tick")).split("\n", -1).length;
            Files.writeString(config, broken);
            String out = server.run("join Steve", "console /snapshot reload", "Steve /snapshot help");
            assertTrue(out.contains("[console] Not reloaded: line " + line + ", column 17: mapping values are not allowed here."
                    + " The previous settings stay."), out);
            assertTrue(out.contains("[SEVERE VystormSnapshot] config.yml has a YAML error at line " + line) && out.contains("/snapshot albums ["), out);
            // A refused reload leaves the broken file exactly as written.
            assertEquals(broken, Files.readString(config));
        }
    }

    @Test void repairsAlbumGalleryAndMaps() throws Exception {
        Path photos = dir.resolve("plugins/VystormSnapshot/photos");
        Files.createDirectories(photos);
        // Both data files stop inside an open list, so neither can be parsed at start.
        Files.writeString(photos.resolve("album.yml"), "photos: [\n");
        Files.writeString(photos.resolve("gallery.yml"), "exhibits: [\n");
        try (Boot server = new Boot(dir)) {
            assertTrue(server.started.contains("album.yml could not be read") && server.started.contains("gallery.yml could not be read"));
            String steve = PaperServer.idOf("Steve").toString(), row = "\n  '3':\n    by: " + steve + "\n    name: Steve\n    date: '2026-01-02'\n";
            String out = server.run("join Steve op", "Steve /snapshot gallery");
            // Opening the gallery reports that the unreadable file was set aside under a name
            // starting with gallery.yml.broken-.
            assertTrue(out.contains("The gallery file gallery.yml.broken-"), out);
            // The second broken pair fails differently: the album has an unclosed flow mapping and
            // the gallery has a by value that is not a UUID. A non-numeric map id, an unknown map
            // and an unknown target each get their own answer.
            Files.writeString(photos.resolve("album.yml"), "photos:\n  '3': {by: x\n");
            Files.writeString(photos.resolve("gallery.yml"), "exhibits:\n  '3':\n    by: nobody\n");
            out = server.run("console /snapshot reload album", "console /snapshot reload gallery", "console /snapshot reload map x",
                    "console /snapshot reload map 7", "console /snapshot reload bogus");
            assertTrue(out.contains("[console] Not reloaded: line 3, column 1: expected ',' or '}', but got <stream end>."), out);
            assertTrue(out.contains("[console] Not reloaded: Invalid UUID string: nobody."), out);
            assertTrue(out.contains("[console] Not reloaded: For input string: \"x\".") && out.contains("No stored photo for map 7."), out);
            assertTrue(out.contains("[console] /snapshot reload album|gallery|map ID"), out);

            // Repaired files are taken up, and the album records new photos again.
            Files.writeString(photos.resolve("album.yml"), "photos:" + row + "    world: world\n    width: 1\n");
            Files.writeString(photos.resolve("gallery.yml"), "exhibits:" + row + "    published: 5\n");
            out = server.run("console /snapshot reload album", "console /snapshot reload gallery", "Steve /snapshot gallery");
            assertTrue(count(out, "[console] Reloaded.") == 2 && out.contains("Photo #3 · 0 likes"), out);
            server.run("console /snapshot give Steve", "give Steve paper 2", "click Steve left");
            server.until("Your photo is ready.");
            // The new shot is recorded under id 0 in the repaired album file.
            assertTrue(Files.readString(photos.resolve("album.yml")).contains("'0':"));

            // A map reads its stored picture again: here the picture turned upside down.
            File stored = photos.resolve("0.png").toFile(), shown = dir.resolve("shown.png").toFile();
            BufferedImage image = ImageIO.read(stored), flipped = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            // Row y is written to row 127 - y, so after the reload pixel (64, 1) of the map must
            // equal pixel (64, 126) of the original. Before the reload the map still shows its
            // earlier picture, so that pixel differs.
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) flipped.setRGB(x, 127 - y, image.getRGB(x, y));
            ImageIO.write(flipped, "png", stored);
            server.run("map 0 " + shown + " Steve");
            int before = ImageIO.read(shown).getRGB(64, 1);
            assertTrue(server.run("console /snapshot reload map 0").contains("[console] Reloaded."));
            server.run("map 0 " + shown + " Steve");
            assertNotEquals(before, ImageIO.read(shown).getRGB(64, 1));
            assertEquals(image.getRGB(64, 126), ImageIO.read(shown).getRGB(64, 1));
        }
    }
}
