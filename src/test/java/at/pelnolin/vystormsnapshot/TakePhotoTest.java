/*
 * Runs scripted shots on a booted test server with player skins turned off and checks the camera's
 * rules. These cover film use, the film count per map format, the cooldown, free shots, the queue
 * when every render slot is busy, and the confirmation dialog for photos that are not saved.
 * Results are read from action bar, chat and dialog lines, the inventory listing, the rendered map
 * image and the photo files.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: taking a photo; the film, cooldown and queue rules; temporary photos. */
class TakePhotoTest {
    /** Skins are fetched in the background on join; these tests draw no players. */
    static final String NO_SKINS = "core set VystormSnapshot rendering.player-skins false";

    @TempDir Path dir;

    @Test void takesAPhotoOfWhatTheCameraFaces() throws IOException {
        try (Boot server = new Boot(dir)) {
            String out = server.run(NO_SKINS, "join Steve op",
                    "Steve /snapshot give", "give Steve PAPER 1", "fill world -10 60 3 10 80 3 RED_WOOL",
                    "move Steve 0 64 0 0 0", "click Steve left");
            assertTrue(out.contains("[sound Steve] BLOCK_IRON_TRAPDOOR_CLOSE"), out);
            assertTrue(out.contains("[actionbar Steve] Developing..."), out);
            server.until("[actionbar Steve] Your photo is ready.");
            out = server.run("inv Steve", "map 0 " + dir.resolve("seen.png"));
            assertFalse(out.contains("PAPER"), out);
            assertTrue(out.contains("FILLED_MAP x1 \"Photo\" map 0 lore [By Steve in world"), out);
            BufferedImage seen = ImageIO.read(dir.resolve("seen.png").toFile());
            int red = 0;
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                int rgb = seen.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                // A pixel counts as red when its red channel beats both green and blue by more
                // than 40.
                if (r > g + 40 && r > b + 40) red++;
            }
            // At least three quarters of the 16,384 pixels, 128 × 96 = 12,288, must be red.
            assertTrue(red > 128 * 96, "red pixels: " + red);
            assertTrue(Files.isRegularFile(server.data().resolve("photos/0.png")));
            assertTrue(Files.readString(server.data().resolve("photos/album.yml")).contains("name: Steve"));
        }
    }

    @Test void filmPerMapCooldownAndFreeShots() {
        try (Boot server = new Boot(dir)) {
            String out = server.run(NO_SKINS, "join Steve op", "Steve /snapshot give", "Steve /snapshot format 2x1",
                    "give Steve PAPER 1", "click Steve left");
            // The 2x1 format needs 2 paper, so a single sheet is refused.
            assertTrue(out.contains("You need 2 × Paper"), out);
            // The refused click started no cooldown.
            out = server.run("give Steve PAPER 1", "click Steve left", "click Steve left");
            assertTrue(out.contains("Developing..."), out);
            assertTrue(out.contains("[actionbar Steve] Wait "), out);
            // Creative mode and film: none shoot for free; cooldown-seconds 0 turns the cooldown off.
            out = server.run("core set VystormSnapshot cooldown-seconds 0", "gamemode Steve creative",
                    "click Steve left", "gamemode Steve survival", "core set VystormSnapshot film none",
                    "click Steve left");
            // Both sheets are used up by now, so the two later shots develop without film.
            // Splitting on the marker yields three parts, which means exactly two developing
            // lines.
            assertTrue(out.split("\\[actionbar Steve] Developing", -1).length == 3, out);
        }
    }

    @Test void queuesWhenEverySlotIsBusy() {
        try (Boot server = new Boot(dir)) {
            server.run(NO_SKINS, "core set VystormSnapshot max-parallel-photos 1");
            // Every player gets a camera and one sheet. With one slot, the first click takes it
            // and the others queue.
            for (int i = 0; i < 6; i++) server.run("join P" + i, "console /snapshot give P" + i, "give P" + i + " PAPER 1");
            String out = server.run("click P0 left");
            assertTrue(out.contains("[actionbar P0] Developing..."), out);
            // At most four waiters per slot.
            for (int i = 1; i < 5; i++)
                assertTrue(server.run("click P" + i + " left").contains("your photo is number " + i + " in the queue"));
            // The sixth shooter finds the queue full.
            assertTrue(server.run("click P5 left").contains("[chat P5] The camera is busy"));
            // A second click leaves the queue; the next waiter starts once the slot is free.
            assertTrue(server.run("click P1 left").contains("[chat P1] Timed photo cancelled."));
            // P1 left the queue, so P2 starts next and P1 never gets an action bar message.
            out = server.until("[actionbar P2] Developing...");
            assertFalse(out.contains("[actionbar P1]"), out);
        }
    }

    @Test void temporaryPhotosAreConfirmedFirst() {
        try (Boot server = new Boot(dir)) {
            String out = server.run(NO_SKINS, "core set VystormSnapshot saved-photos.enabled false",
                    "core set VystormSnapshot cooldown-seconds 0", "join Steve op", "Steve /snapshot give",
                    "give Steve PAPER 1", "click Steve left", "dialog Steve no", "inv Steve");
            // Answering no keeps the paper and starts nothing.
            assertTrue(out.contains("[dialog Steve] This photo is not saved and is gone after a restart."), out);
            assertTrue(out.contains("PAPER x1") && !out.contains("Developing"), out);
            // Yes shoots only while the camera is still in hand.
            out = server.run("click Steve left", "slot Steve 5", "dialog Steve yes");
            assertFalse(out.contains("Developing"), out);
            out = server.run("slot Steve 0", "click Steve left", "dialog Steve yes");
            assertTrue(out.contains("[actionbar Steve] Developing..."), out);
            server.until("[chat Steve] This photo is not saved");
            out = server.run("inv Steve", "gamemode Steve creative", "click Steve left");
            assertTrue(out.contains("FILLED_MAP x1 \"Photo\" map 0") && !out.contains("PAPER"), out);
            // Free photos are not asked about.
            assertTrue(out.contains("Developing") && !out.contains("[dialog"), out);
            // With saving off, neither an image file nor an album file is written.
            assertFalse(Files.exists(server.data().resolve("photos/0.png")));
            assertFalse(Files.exists(server.data().resolve("photos/album.yml")));
        }
    }
}
