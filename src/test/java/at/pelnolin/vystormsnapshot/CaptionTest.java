/*
 * Sets and clears captions through the command, the album panel and the chest dialog, then checks
 * the refusals for a held camera, a caption that is too long and another player's postcard.
 * rules() tests Album directly on a two-part photo: trimming, counting by code point, ownership,
 * invalid characters, reloading from file, and a broken file.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.Album.Caption.INVALID;
import static at.pelnolin.vystormsnapshot.Album.Caption.MISSING;
import static at.pelnolin.vystormsnapshot.Album.Caption.NOT_OWNER;
import static at.pelnolin.vystormsnapshot.Album.Caption.SAVED;
import static at.pelnolin.vystormsnapshot.Album.Caption.UNAVAILABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

/** J7: captions from the command, the album panel and the album chest. */
class CaptionTest {
    @TempDir Path dir;

    @Test void caption() throws IOException {
        try (Boot server = new Boot(dir)) {
            // The helper's photo puts its first map in slot 2, the slot the next line selects.
            AlbumTest.photo(server, "Cid");
            Path album = server.data().resolve("photos/album.yml");
            // The double space and the trailing space around the text are trimmed before saving.
            String out = server.run("slot Cid 2", "Cid /snapshot caption  Hello world ", "inv Cid");
            assertTrue(out.contains("[chat Cid] Caption saved.") && out.contains("main hand FILLED_MAP x1 \"Photo\" map 0 lore [Caption: Hello world, By Cid"), out);
            assertTrue(Files.readString(album).contains("caption: Hello world"));
            // A caption command without text removes the caption, both from the lore and from
            // album.yml.
            out = server.run("Cid /snapshot caption", "inv Cid");
            assertTrue(out.contains("[chat Cid] Caption removed.") && !out.contains("Caption: Hello"), out);
            assertFalse(Files.readString(album).contains("caption"));
            out = server.run("Cid /snapshot", "panel Cid input caption Sunset", "core nopanel Cid", "Cid /snapshot",
                    "chest click Cid 0 ctrl-drop", "tick", "dialog Cid text Beach", "chest Cid");
            assertTrue(out.contains("## Sunset") && out.contains("(now \"Sunset\")") && out.contains("0: FILLED_MAP x1 \"Photo\" map 0 lore [Caption: Beach,"), out);
            // Slot 0 holds the camera, so it is refused. "sixsix" has 6 characters against a limit
            // of 5, and Dee holds a postcard of Cid's photo.
            out = server.run("slot Cid 0", "Cid /snapshot caption x", "slot Cid 2", "core set VystormSnapshot captions.max-length 5",
                    "Cid /snapshot caption sixsix", "join Dee", "Cid /snapshot postcard Dee", "Dee /snapshot caption mine");
            assertTrue(out.contains("[chat Cid] Hold one of your photos to caption it.")
                    && out.contains("[chat Cid] A caption can have up to 5 characters")
                    && out.contains("[chat Dee] Only the photographer can caption this photo."), out);
            // The refused attempts left the earlier caption unchanged.
            assertTrue(Files.readString(album).contains("caption: Beach"));
        }
    }

    @Test void rules() throws IOException {
        Path file = dir.resolve("album.yml");
        UUID me = UUID.randomUUID(), other = UUID.randomUUID();
        AtomicFilesInterface files = new AtomicFilesInterface();
        Album album = new Album(file, Logger.getLogger("test"), files, null);
        // Entries 7 and 8 are parts 1/2 and 2/2 of one photo owned by me.
        album.addAll(List.of(new Album.Entry(7, me, "Me", "world", "", "", "1/2", "", 2, false),
                new Album.Entry(8, me, "Me", "world", "", "", "2/2", "", 2, false)));
        // Setting part 8 also captions part 7. " a😀b " trims to 3 code points, within the limit of
        // 3, although the emoji takes two UTF-16 chars.
        assertEquals(SAVED, album.caption(8, me, " a\uD83D\uDE00b ", 3));
        assertEquals("a\uD83D\uDE00b", album.entry(7).caption());
        assertEquals(NOT_OWNER, album.caption(7, other, "x", 80));
        assertEquals(MISSING, album.caption(9, me, "x", 80));
        // "abcd" is over the limit of 3; the others contain §, a newline or a line separator.
        for (String bad : List.of("abcd", "a\u00a7b", "a\nb", "a\u2028b")) assertEquals(INVALID, album.caption(7, me, bad, 3), bad);
        // A fresh Album read from the same file still has the caption.
        assertEquals("a\uD83D\uDE00b", new Album(file, Logger.getLogger("test"), files, null).entry(8).caption());
        Files.writeString(file, "photos: [");
        assertEquals(UNAVAILABLE, new Album(file, Logger.getLogger("test"), files, null).caption(7, me, "x", 80));
        // After the unreadable file is reported as UNAVAILABLE, nothing is left at its path.
        assertFalse(Files.exists(file));
    }
}
