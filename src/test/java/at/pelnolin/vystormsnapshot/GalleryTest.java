/*
 * Checks the gallery on a booted server and directly on Gallery. The server tests cover
 * publishing, likes and the delayed notice, a text preview, prints from the player menu, and
 * moderation holds with their release and removal. They also cover the two sort orders and the
 * per-player limit. The direct test checks like results, ordering, holds, and what survives a
 * flush and reload or a damaged file.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.Gallery.Like.LIKED;
import static at.pelnolin.vystormsnapshot.Gallery.Like.MISSING;
import static at.pelnolin.vystormsnapshot.Gallery.Like.OWN;
import static at.pelnolin.vystormsnapshot.Gallery.Like.UNLIKED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import standin.paper.PaperServer;

/** J9: the gallery, likes, prints, removal and moderation. */
class GalleryTest {
    @TempDir Path dir;

    @Test void gallery() throws Exception {
        try (Boot server = new Boot(dir)) {
            // Prepares Gus's photo, listed below as #0.
            AlbumTest.photo(server, "Gus");
            // A right-click on slot 0 of Gus's album chest publishes it. Gus's own like is refused
            // and Liv's is counted.
            String out = server.run("join Liv", "join Mod op", "give Liv paper 5", "core nopanel Gus", "Gus /snapshot", "chest click Gus 0 right",
                    "tick", "Gus /snapshot gallery", "chest click Gus 0", "Liv /snapshot gallery", "panel Liv click like", "tick 99");
            assertTrue(out.contains("[actionbar Gus] Published in the gallery.") && out.contains("[actionbar Gus] You can't like your own photo.")
                    && out.contains("*0 Photo #0 · 1 likes") && out.contains("button like: Unlike") && !out.contains("new likes"), out);
            // No notice is sent within 99 ticks; it arrives on the next tick and reports the one
            // new like.
            assertTrue(server.run("tick").contains("[actionbar Gus] Your photo 0 got 1 new likes."));
            out = server.run("panel Liv click preview") + server.until("[dialog Liv] button");
            // The preview must contain 24 dialog lines of exactly 32 characters from the shading
            // set.
            assertTrue(AlbumTest.quiet(out).matches("(?s).*(\\[dialog Liv] [ .:=+*#%@-]{32}\n){24}.*"), out);
            // Liv reaches Gus's photos through the player menu, and a shift-click prints one,
            // using one of five papers.
            out = server.run("core nopanel Liv", "playermenu Liv Gus click photos", "chest Liv", "chest click Liv 0 shift", "inv Liv");
            assertTrue(out.contains("\"Photos of Gus (1) 1/1\"") && out.contains("1 likes, yours too") && out.contains("PAPER x4")
                    && out.contains("FILLED_MAP x1 \"Photo\" map 0"), out);
            // Unpublishing needs confirm and a reason. Gus gets an inbox note and sees the reason
            // when trying to publish again, and release rejects the non-number "zero".
            out = server.run("Mod /snapshot gallery", "panel Mod click unpublish", "panel Mod click unpublish confirm", "dialog Mod text spam",
                    "core inbox Gus", "Gus /snapshot", "chest click Gus 0 right", "tick", "Mod /snapshot gallery release zero");
            assertTrue(out.contains("[chat Mod] Removed from the gallery.") && out.contains("A moderator removed your photo 0 from the gallery.")
                    && out.contains("[chat Gus] A moderator took this photo down: spam") && out.contains("[chat Mod] No photo found."), out);
            // Holds are saved under the map number as a string key, with the reason as value.
            assertTrue(Files.readString(server.data().resolve("photos/gallery.yml")).contains("holds:\n  '0': spam"));
            // After release Gus publishes again. Shift-right removes the photo after a dialog that
            // names the likes to be lost.
            out = server.run("Mod /snapshot gallery release 0", "Gus /snapshot", "chest click Gus 0 right", "tick",
                    "Gus /snapshot gallery", "chest click Gus 0 shift-right", "tick", "dialog Gus yes", "Gus /snapshot gallery");
            assertTrue(out.contains("The photo may be published again.") && out.contains("(0 likes are lost)")
                    && out.contains("[actionbar Gus] Removed from the gallery.") && out.contains("\"Gallery (0) 1/1\""), out);
        }
    }

    @Test void orderAndLimit() throws Exception {
        AlbumTest.seed(dir, "Gus world", "Gus world", "Gus world", "Liv world");
        String liv = PaperServer.idOf("Liv").toString(), mod = PaperServer.idOf("Mod").toString();
        // Three exhibits are published at 100, 300 and 200. Map 0 is liked by Liv and Mod, and map
        // 3 by Mod.
        Files.writeString(dir.resolve("plugins/VystormSnapshot/photos/gallery.yml"), "exhibits:\n"
                + "  '0': {by: " + PaperServer.idOf("Gus") + ", name: Gus, published: 100, likes: [" + liv + ", " + mod + "]}\n"
                + "  '1': {by: " + PaperServer.idOf("Gus") + ", name: Gus, published: 300}\n"
                + "  '3': {by: " + liv + ", name: Liv, published: 200, likes: [" + mod + "]}\n");
        try (Boot server = new Boot(dir)) {
            String out = server.run("join Liv", "core nopanel Liv", "Liv /snapshot gallery", "chest Liv", "chest click Liv 49", "chest Liv");
            // The first page is newest first: maps 1, 3, 0. Slot 49 sorts by likes: 0 with two,
            // including Liv's, then 3, then 1.
            assertTrue(AlbumTest.quiet(out).matches("(?s).*\"Gallery \\(3\\) 1/1\"\n  0: [^\n]* map 1 [^\n]*\n  1: [^\n]* map 3 [^\n]*\n  2: [^\n]* map 0 .*"
                    + "\n  0: [^\n]* map 0 [^\n]*2 likes, yours too[^\n]*\n  1: [^\n]* map 3 [^\n]*\n  2: [^\n]* map 1 .*"), out);
            // Gus already shows maps 0 and 1, so with max-per-player 2 a third publish is refused
            // and the count stays 3.
            out = server.run("join Gus", "core nopanel Gus", "core set VystormSnapshot gallery.max-per-player 2", "Gus /snapshot",
                    "chest click Gus 0 right", "tick", "Gus /snapshot gallery");
            assertTrue(out.contains("[actionbar Gus] You already have 2 photos in the gallery.") && out.contains("\"Gallery (3) 1/1\""), out);
        }
    }

    @Test void rules() throws Exception {
        Path file = dir.resolve("gallery.yml");
        AtomicFilesInterface files = new AtomicFilesInterface();
        Gallery gallery = new Gallery(file, Logger.getLogger("test"), files, null);
        UUID me = UUID.randomUUID(), you = UUID.randomUUID();
        gallery.publish(1, me, "Me", "", 100);
        gallery.publish(2, me, "Me", "", 100);
        gallery.publish(3, you, "You", "", 50);
        // Liking one's own photo is OWN, a second like from the same player withdraws it, and an
        // unknown map is MISSING.
        assertEquals(List.of(OWN, LIKED, UNLIKED, LIKED, MISSING), List.of(gallery.like(1, me), gallery.like(1, you),
                gallery.like(1, you), gallery.like(3, me), gallery.like(9, you)));
        // Maps 1 and 2 both have published time 100 and come out as 2 then 1. With the flag set,
        // map 3, the only one with a like, comes first.
        assertEquals(List.of(2, 1, 3), Gallery.order(gallery.all(), false, null).stream().map(e -> e.map).toList());
        assertEquals(List.of(3, 2, 1), Gallery.order(gallery.all(), true, null).stream().map(e -> e.map).toList());
        assertEquals(2, gallery.count(me));
        // A held photo stays hidden even when published again later.
        assertTrue(gallery.moderate(2, "spam") && !gallery.shown(2));
        gallery.publish(2, me, "Me", "", 200);
        assertFalse(gallery.shown(2));
        gallery.flush();
        Gallery back = new Gallery(file, Logger.getLogger("test"), files, null);
        assertEquals("spam", back.hold(2));
        // After the flush, the like on map 3 is read back with "me" in both likes and notified,
        // and map 1 has no likes left.
        assertTrue(back.exhibit(3).likes.contains(me) && back.exhibit(3).notified.contains(me) && back.exhibit(1).likes.isEmpty());
        // Release succeeds once. A new instance no longer sees the hold, so it reached the file
        // without another flush.
        assertTrue(back.release(2) && !back.release(2));
        assertNull(new Gallery(file, Logger.getLogger("test"), files, null).hold(2));
        Files.writeString(file, "exhibits: [");
        Gallery broken = new Gallery(file, Logger.getLogger("test"), files, null);
        broken.publish(4, me, "Me", "", 1);
        // A damaged file is reported through broken(), publishing shows nothing, and no file
        // remains at that path.
        assertTrue(broken.broken() != null && !broken.shown(4) && !Files.exists(file));
    }
}
