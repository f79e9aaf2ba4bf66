/*
 * Checks photo collections in two ways. createShareSelectPrintDelete drives a booted server with
 * chat, panel and chest commands, then reads the echoed text and the saved collections.yml.
 * namesOwnersAndSharing calls PhotoCollections directly and checks each Result it returns. Both
 * write only under the JUnit temporary directory, so each test starts with no collections. The
 * static count helper is also imported by ContestTest.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import at.pelnolin.vystormsnapshot.PhotoCollections.Result;
import standin.paper.PaperServer;

/** J10: photo collections, and the rules for names, owners and sharing. */
class CollectionsTest {
    @TempDir Path dir;

    /**
     * Splits on the quoted literal, so characters such as '[' or '.' are not read as regex, and
     * subtracts one from the piece count. The limit -1 keeps trailing empty pieces, so a match at
     * the very end still counts: "a.a." split on "a." gives three pieces, which is two matches.
     */
    static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test void createShareSelectPrintDelete() throws Exception {
        try (Boot server = new Boot(dir)) {
            // Steve takes one photo first, and the next line waits until it is developed, so map 0
            // exists when it is added to Trip.
            server.run("join Steve op", "join Alex", "console /snapshot give Steve", "give Steve paper 2", "click Steve left");
            server.until("[actionbar Steve] Your photo is ready.");
            String out = server.run("Steve /snapshot albums create Trip", "Steve /snapshot albums create trip",
                    "Steve /snapshot albums create no!", "slot Steve 2", "Steve /snapshot albums add Trip",
                    "Steve /snapshot albums title Trip Summer days", "Steve /snapshot albums share Trip Alex",
                    "Steve /snapshot albums share Trip Nobody", "Alex /snapshot albums title Trip Mine");
            // The four saves are create Trip, add, title and share Alex. The lower-case "trip" and
            // the name "no!" both produce the text counted on the next line, so names clash
            // regardless of case.
            assertEquals(4, count(out, "[chat Steve] Saved."), out);
            assertEquals(2, count(out, "name you do not have yet"), out);
            // Alex is only a reader, and a retitle attempt gets the same reply as a collection
            // that does not exist.
            assertTrue(out.contains("[chat Steve] Unknown player.") && out.contains("[chat Alex] No such collection or photo."), out);
            Path file = server.data().resolve("photos/collections.yml");
            String yml = Files.readString(file);
            // The file must hold the new title, map 0 as a list item and Alex's id as a reader,
            // taken from PaperServer.idOf.
            assertTrue(yml.contains("title: Summer days") && yml.contains("- 0") && yml.contains(PaperServer.idOf("Alex").toString()), yml);

            // The reader sees it, without the owner's buttons, and prints it in the chest view.
            out = server.run("Alex /snapshot albums", "panel Alex click open-collection");
            // The list line joins title, name and photo count, and the opened collection lists
            // photo #0 with its photographer.
            assertTrue(out.contains("Summer days · Trip with 1 photos") && out.contains("Photo #0 · Steve"), out);
            assertFalse(out.contains("button rename"), out);
            // Alex gets paper and switches panels off, so the menu opens as a chest. Two clicks on
            // slot 0 reach the photo, and two ticks later the print is in the inventory as a
            // filled map of map 0.
            out = server.run("give Alex paper 1", "core nopanel Alex", "Alex /snapshot albums", "chest Alex",
                    "chest click Alex 0 left", "chest click Alex 0 left", "tick 2", "inv Alex");
            assertTrue(out.contains("Shared by Steve") && out.contains("FILLED_MAP x1 \"Photo\" map 0"), out);

            // Photos picked in the selection chest, then sharing revoked and the collection deleted.
            out = server.run("Steve /snapshot albums create Best", "Steve /snapshot albums open Best",
                    "panel Steve click select-photos", "chest click Steve 0 left", "chest Steve", "chest click Steve 49 left");
            // In the selection chest, slot 0 toggles photo #0 and the header counts the picks.
            // Slot 49 saves, and the view then returns to Best's browse page.
            assertTrue(out.contains("✓ #0") && out.contains("Save selection (1)") && out.contains("Best · Browse"), out);
            // Map 0 now appears in both Trip and Best, so one photo may sit in several
            // collections.
            assertEquals(2, count(Files.readString(file), "- 0"));
            out = server.run("core nopanel Alex off", "Steve /snapshot albums unshare Trip Alex", "Alex /snapshot albums",
                    "Steve /snapshot albums delete Trip", "dialog Steve yes");
            // With panels back on, Alex's list shows the empty text once the share is revoked.
            // Delete asks in a dialog first, and only after "yes" is Trip gone from the file.
            assertTrue(out.contains("[panel Alex]   text empty: Nothing here yet.") && out.contains("[dialog Steve] Delete this collection?"), out);
            assertFalse(Files.readString(file).contains("Trip"));
        }
    }

    @Test void namesOwnersAndSharing() throws Exception {
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID();
        Path file = dir.resolve("collections.yml");
        Logger log = Logger.getLogger("test");
        AtomicFilesInterface files = new AtomicFilesInterface();
        PhotoCollections data = new PhotoCollections(file, log, files);
        for (String bad : List.of("", "a b", "a".repeat(25))) assertEquals(Result.INVALID, data.create(steve, bad), bad);
        assertEquals(Result.SAVED, data.create(steve, "Äpfel_2-b"));
        assertEquals(Result.SAVED, data.create(steve, "a".repeat(24)));
        // Differs from the saved "Äpfel_2-b" only in case, so Steve cannot use it, while Alex may
        // on the next line.
        assertEquals(Result.INVALID, data.create(steve, "äPFEL_2-B"));
        assertEquals(Result.SAVED, data.create(alex, "Äpfel_2-b"));
        // own finds the collection by owner and name, with the name given in a different case.
        UUID trip = data.own(steve, "äpfel_2-b").id();

        // Only the owner edits; a missing collection is MISSING; only the photographer adds a map.
        for (Result r : List.of(data.title(alex, trip, "Mine"), data.share(alex, trip, alex, true), data.photo(alex, trip, 3, alex, true),
                data.addPhotos(alex, trip, Set.of(3)), data.delete(alex, trip))) assertEquals(Result.DENIED, r);
        assertEquals(Result.MISSING, data.title(steve, UUID.randomUUID(), "x"));
        assertEquals(Result.DENIED, data.photo(steve, trip, 3, alex, true));
        assertEquals(Result.SAVED, data.photo(steve, trip, 3, steve, true));
        // Map 3 was already added on the line above and is not listed twice, so the list reads [3,
        // 4].
        assertEquals(Result.SAVED, data.addPhotos(steve, trip, List.of(3, 4)));
        assertEquals(List.of(3, 4), data.get(trip).photos());
        for (String bad : List.of(" ", "x".repeat(65), "a§b", "a\nb")) assertEquals(Result.INVALID, data.title(steve, trip, bad), bad);
        // 32 copies of a space and an emoji are 64 code points but 96 Java chars, and they pass
        // although 65 'x' fail. So the length limit is not counted in chars.
        assertEquals(Result.SAVED, data.title(steve, trip, " 🙂".repeat(32)));

        // Sharing: not with oneself, readers see it, revoking hides it again, at most 32 readers.
        assertEquals(Result.INVALID, data.share(steve, trip, steve, true));
        assertEquals(Result.SAVED, data.share(steve, trip, alex, true));
        // Alex sees the own "Äpfel_2-b" plus the shared trip, then after revoking only the first.
        assertEquals(2, data.visible(alex).size());
        assertEquals(Result.SAVED, data.share(steve, trip, alex, false));
        assertEquals(1, data.visible(alex).size());
        for (int i = 0; i < 32; i++) assertEquals(Result.SAVED, data.share(steve, trip, UUID.randomUUID(), true));
        // Alex was removed earlier, so the 32 random readers fill every place and Alex becomes the
        // 33rd.
        assertEquals(Result.LIMIT, data.share(steve, trip, alex, true));
        for (int i = 2; i < 20; i++) assertEquals(Result.SAVED, data.create(steve, "c" + i));
        assertEquals(Result.LIMIT, data.create(steve, "one-more"));

        // The file reads back the same; a damaged one is kept and changes are refused.
        PhotoCollections again = new PhotoCollections(file, log, files);
        // Reloading from the file gives a collection equal to the one in memory.
        assertEquals(data.get(trip), again.get(trip));
        assertEquals(20, again.visible(steve).size());
        // Turning entry 4 into -4 makes the file unreadable. The new instance shows nothing,
        // refuses changes with UNAVAILABLE and leaves the file exactly as it was.
        Files.writeString(file, Files.readString(file).replace("- 4\n", "- -4\n"));
        String damaged = Files.readString(file);
        PhotoCollections broken = new PhotoCollections(file, log, files);
        assertTrue(broken.visible(steve).isEmpty());
        assertEquals(Result.UNAVAILABLE, broken.create(steve, "new"));
        assertEquals(damaged, Files.readString(file));
    }
}
