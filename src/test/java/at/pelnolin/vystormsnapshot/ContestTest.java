/*
 * Checks the photo contest on a booted server and directly on PhotoContest. The server tests cover
 * starting, entering, voting, re-entering and ending, both by command and by time, and how the
 * winner is rewarded while offline. The direct test passes times as plain numbers, so ends, ties
 * and vote counts can be traced exactly. PhotoContest reports most outcomes as short status
 * strings such as "ok", "taken", "own" or "closed".
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.CollectionsTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

/** J11: the photo contest, and the rules of rounds, entries, votes, winners and prizes. */
class ContestTest {
    @TempDir Path dir;

    @Test void entriesVotesAndAnOfflineWinner() {
        try (Boot server = new Boot(dir)) {
            // The reward command is one the console answers with the winner's name.
            server.run("join Steve op", "join Alex", "move Alex 20 65 20 90 0", "core set VystormSnapshot cooldown-seconds 0",
                    "core set VystormSnapshot contest.reward-commands [\"/snapshot status storage {player}\"]",
                    "console /snapshot give Steve", "console /snapshot give Alex", "give Steve paper 3", "give Alex paper 2",
                    "click Steve left");
            server.until("[actionbar Steve] Your photo is ready.");
            server.run("click Steve left");
            server.until("[actionbar Steve] Your photo is ready.");
            server.run("click Alex left");
            server.until("[actionbar Alex] Your photo is ready.");
            // Steve publishes photos #0 and then #1 from the list, and Alex publishes #2; these
            // are the entries used below.
            server.run("Steve /snapshot album", "panel Steve click publish", "panel Steve list entries 1", "panel Steve click publish",
                    "Alex /snapshot album", "panel Alex click publish");
            // Three of these starts are rejected with the usage text: 0.1, the non-number "x" and
            // a 49-character theme. "0,5" is read as half an hour and starts the round, so the
            // last start finds it already running.
            String out = server.run("console /snapshot contest start 0.1 Sunsets", "console /snapshot contest start x Sunsets",
                    "console /snapshot contest start 1 " + "y".repeat(49), "console /snapshot contest start 0,5 Sunsets",
                    "console /snapshot contest start 1 Rain");
            assertEquals(3, count(out, "[console] Usage: /snapshot contest start"), out);
            assertTrue(out.contains("[chat Alex] A photo contest has started: Sunsets. It runs for 30 min."), out);
            assertTrue(out.contains("[console] A contest is already running."), out);

            // Both enter, Alex votes for Steve; Steve's new entry asks first and starts over without votes.
            out = server.run("Steve /snapshot contest", "panel Steve click enter-picker", "panel Steve click enter confirm",
                    "Alex /snapshot contest", "panel Alex click enter-picker", "panel Alex click enter confirm",
                    "Alex /snapshot contest", "panel Alex click vote", "Steve /snapshot contest", "panel Steve click enter-picker",
                    "panel Steve list entries 1", "panel Steve click enter confirm", "dialog Steve yes", "Alex /snapshot contest");
            assertTrue(out.contains("Photo #0 · By Steve with 1 votes") && out.contains("1 votes)? Its votes are lost."), out);
            assertTrue(out.contains("Photo #2 · By Alex with 0 votes") && out.contains("Photo #1 · By Steve with 0 votes"), out);
            // Steve votes for Alex, and in the chest view not for himself.
            out = server.run("Steve /snapshot contest", "panel Steve click vote", "core nopanel Steve", "Steve /snapshot contest",
                    "chest click Steve 1 left", "tick 1");
            assertTrue(out.contains("[actionbar Steve] You can't vote for your own photo."), out);

            // The console ends it twice; Alex, offline, gets the note, the news and the XP on joining.
            out = server.run("quit Alex", "console /snapshot contest end", "console /snapshot contest end confirm",
                    "core inbox Alex", "core news", "join Alex", "inv Alex", "console /snapshot contest end");
            assertTrue(out.contains("Run /snapshot contest end confirm to end it."), out);
            assertTrue(out.contains("[chat Steve] The contest Sunsets is over. Alex wins with 1 votes."), out);
            // The reward command has {player} replaced by "Alex", so the console's reply to it
            // names Alex.
            assertTrue(out.contains("[console] No stored photo for map Alex.") && out.contains("Photo contest: Sunsets: Alex won with 1 votes."), out);
            assertTrue(out.contains("[VystormSnapshot] You won the photo contest Sunsets with 1 votes."), out);
            // Alex's 100 XP is given on joining, and a third end finds no round.
            assertTrue(out.contains("xp 100,") && out.contains("[console] No contest is running."), out);
        }
    }

    @Test void endsByTimeAndByDialog() throws Exception {
        try (Boot server = new Boot(dir)) {
            server.run("join Steve op", "console /snapshot contest start 0.25 Rain");
            Path file = server.data().resolve("photos/contest.yml");
            // A round whose end has passed closes on the next minute tick.
            Files.writeString(file, Files.readString(file).replaceAll("ends: \\d+", "ends: 1"));
            server.run("restart", "tick 1199");
            assertTrue(Files.readString(file).contains("ends: 1"));
            server.run("tick 1");
            // Closing moves the theme under "last" and removes the running round's end.
            assertTrue(Files.readString(file).contains("last:\n  theme: Rain") && !Files.readString(file).contains("ends"));
            // Answering "no" keeps the 2-hour round, which the status shows. A second end answered
            // "yes" closes it, and Snow stays in the file.
            String out = server.run("Steve /snapshot contest start 2 Snow", "Steve /snapshot contest end", "dialog Steve no",
                    "Steve /snapshot contest", "Steve /snapshot contest end", "dialog Steve yes", "Steve /snapshot contest");
            assertTrue(out.contains("Contest: Snow (2 h left)") && out.contains("[chat Steve] No contest is running."), out);
            assertTrue(Files.readString(file).contains("theme: Snow"));
        }
    }

    @Test void roundsEntriesVotesAndPrizes() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), v = UUID.randomUUID();
        Path file = dir.resolve("contest.yml");
        AtomicFilesInterface files = new AtomicFilesInterface();
        PhotoContest c = new PhotoContest(file, files);
        // Entries are refused before any round starts.
        assertEquals("closed", c.enter(1, a, "A", 0));
        // start takes a theme, a start time and a length, so this round ends at 1500. A second
        // start is refused while it runs.
        assertTrue(c.start("Sky", 1000, 500));
        assertFalse(c.start("Other", 1000, 500));
        // At 1499 the round is running and not due; from 1500 it is due and no longer running.
        assertTrue(c.running(1499) && !c.due(1499) && !c.running(1500) && c.due(1500));
        assertEquals("ok", c.enter(1, a, "A", 1100));
        // A map can be entered by only one player, so b gets "taken" and enters map 2 instead.
        assertEquals("taken", c.enter(1, b, "B", 1101));
        assertEquals("ok", c.enter(2, b, "B", 1102));
        // Voting for one's own entry gives "own", and an unknown map gives "missing". b's second
        // vote on map 1 withdraws the first.
        assertEquals("own", c.vote(1, a, 1200));
        assertEquals("missing", c.vote(9, v, 1200));
        assertEquals("voted", c.vote(1, v, 1200));
        assertEquals("voted", c.vote(1, b, 1200));
        assertEquals("unvoted", c.vote(1, b, 1201));
        assertEquals("voted", c.vote(2, a, 1202));
        // Re-entering the same map keeps its place and its vote. Both entries have one vote, and
        // map 1 (entered at 1100) ranks before map 2 (entered at 1102).
        assertEquals("ok", c.enter(1, a, "A", 1300));
        // A tie goes to the earlier entry; another map replaces the entry and drops its votes.
        assertEquals(List.of(1, 2), c.ranking().stream().map(e -> e.map).toList());
        // b switches to map 3, and a's vote on map 2 is dropped. Map 3 ranks second with 0 votes.
        assertEquals("ok", c.enter(3, b, "B", 1300));
        assertEquals(0, c.ranking().get(1).votes.size());
        // At the end time, votes and entries are closed.
        assertEquals("closed", c.vote(1, b, 1500));
        assertEquals("closed", c.enter(4, v, "V", 1500));
        // A new round is still refused at 1600, since the old one has passed its end but has not
        // been closed.
        assertFalse(c.start("Next", 1600, 100));

        // The open round reads back; the winner's XP is banked until claimed once.
        PhotoContest again = new PhotoContest(file, files);
        assertEquals("Sky", again.theme());
        assertEquals(1500, again.ends());
        assertEquals(List.of(1, 3), again.ranking().stream().map(e -> e.map).toList());
        // close(100) returns the theme, the winning map, the winner's id, name and votes, and
        // banks the 100 XP in the file.
        assertEquals(new PhotoContest.Result("Sky", 1, a, "A", 1), again.close(100));
        assertNull(again.close(100));
        assertTrue(Files.readString(file).contains("xp:\n  " + a + ": 100"));
        // claimXp pays out once; the zero it leaves is saved, so a fresh instance also returns 0.
        assertEquals(100, again.claimXp(a));
        assertEquals(0, again.claimXp(a));
        assertEquals(0, new PhotoContest(file, files).claimXp(a));
        assertEquals("Sky", new PhotoContest(file, files).last().orElseThrow().theme());
        assertTrue(again.start("Empty", 2000, 10));
        // A round with no entries closes with map -1, no winner, an empty name and 0 votes, and
        // banks no XP.
        assertEquals(new PhotoContest.Result("Empty", -1, null, "", 0), again.close(100));
        assertEquals(0, again.claimXp(a));

        // A round that cannot be saved does not start.
        Files.writeString(dir.resolve("f"), "");
        PhotoContest stuck = new PhotoContest(dir.resolve("f/contest.yml"), files);
        assertFalse(stuck.start("X", 0, 10));
        assertNull(stuck.theme());
    }
}
