/*
 * Drives a booted test server through scripted commands and checks the chat, inventory, dialog and
 * file output of postcards. It covers direct delivery to online players, the inbox for offline or
 * inbox-only players, blocking, the daily send limit and the text limits. Within each server test
 * the order of commands matters, because every step depends on the players' delivery mode and on
 * the cards already sent. The last test calls Postcards directly and opens it again on the same
 * file, which shows that the changes it checks survive a reload.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import standin.paper.PaperServer;

/** J8: postcards, their mailbox modes and refusals. */
class PostcardTest {
    @TempDir Path dir;

    @Test void postcards() throws Exception {
        try (Boot server = new Boot(dir)) {
            AlbumTest.photo(server, "Pam");
            // The recipient who quit before the send has the card queued, and the core's inbox
            // shows the offline notice. After rejoining, 59 ticks still leave slot 0 empty, so
            // delivery waits for one more tick.
            String out = server.run("join Ray", "join Bea", "quit Bea", "slot Pam 2", "Pam /snapshot postcard Ray Greetings from here",
                    "Pam /snapshot postcard Bea Hi Bea", "core inbox Bea", "join Bea", "tick 59", "inv Bea");
            assertTrue(out.contains("[chat Ray] Pam sent you a postcard: Greetings from here") && out.contains("[chat Pam] Postcard sent to Bea."), out);
            assertTrue(out.contains("[console] [VystormSnapshot] Pam sent you a postcard. Collect it with /snapshot postcards.")
                    && out.contains("[inventory Bea] slot 0, main hand empty"), out);
            // The sixtieth tick after joining hands over the waiting card. Both recipients then
            // hold the photo map in slot 0, with the sender and the quoted text in its lore.
            out = server.run("tick", "inv Bea", "inv Ray");
            assertTrue(out.contains("[chat Bea] You got 1 postcards.") && out.contains("0: FILLED_MAP x1 \"Photo\" map 0 lore [Postcard from Pam, „Hi Bea“")
                    && out.contains("0: FILLED_MAP x1 \"Photo\" map 0 lore [Postcard from Pam, „Greetings from here“"), out);
            // Sneaking and right-clicking the postcard in the air opens a dialog that shows the
            // photo as 24 text rows of 32 characters each, followed by a Back button.
            out = server.run("sneak Ray on", "click Ray right air") + server.until("[dialog Ray]");
            assertTrue(AlbumTest.quiet(out).matches("(?s).*\\[dialog Ray] Photo\n(\\[dialog Ray] [ .:=+*#%@-]{32}\n){24}\\[dialog Ray] button 0: Back\n.*"), out);
            // In inbox mode a blocked sender is refused. After unblocking, a card sent from the
            // panel waits until it is collected with /snapshot postcards, and it lands in slot 1
            // because slot 0 already holds the first card.
            out = server.run("Ray /snapshot postcards inbox", "Ray /snapshot postcards block Pam", "Pam /snapshot postcard Ray hi",
                    "Ray /snapshot postcards unblock Pam", "Pam /snapshot", "panel Pam input greeting From the panel", "panel Pam click postcard",
                    "picker Pam pick Ray", "inv Ray", "Ray /snapshot postcards", "inv Ray");
            assertTrue(out.contains("[chat Pam] This player doesn't take postcards from you.") && out.contains("[chat Ray] You have 1 postcards waiting"), out);
            assertTrue(out.contains("[chat Ray] You got 1 postcards.") && out.contains("1: FILLED_MAP x1 \"Photo\" map 0 lore [Postcard from Pam, „From the panel“"), out);
            // Back in auto mode, with the panel disabled for the sender, the chest menu, the
            // player picker and the text dialog form the sending path, and the card is delivered
            // at once.
            out = server.run("Ray /snapshot postcards auto", "core nopanel Pam", "Pam /snapshot", "chest click Pam 0 drop", "tick",
                    "picker Pam pick Ray", "dialog Pam text From the chest", "inv Ray");
            assertTrue(out.contains("[chat Ray] Pam sent you a postcard: From the chest") && out.contains("„From the chest“"), out);
            YamlConfiguration file = new YamlConfiguration();
            file.load(server.data().resolve("postcards.yml").toFile());
            // Four sends are recorded: the first two cards, the panel card and the chest card. The
            // blocked attempt adds no timestamp.
            assertEquals(4, file.getLongList("sent." + PaperServer.idOf("Pam")).size());
            // Switching back to auto empties the inbox-only list, while the recipient's block
            // entry remains a list after unblocking.
            assertTrue(file.getStringList("inbox-only").isEmpty() && file.isList("blocked." + PaperServer.idOf("Ray")));
        }
    }

    @Test void refusals() throws IOException {
        AlbumTest.seed(dir, "Pam world");
        try (Boot server = new Boot(dir)) {
            String text = "x".repeat(80);
            // Refusals come in this order: a card to oneself, to an unknown name, to a player who
            // blocked the sender, and text of 81 characters, while exactly 80 passes. With per-day
            // set to 2, the 80-character card and "two" fill the day, so "three" is refused. The
            // wait is 1440 min because both sends are only moments old. After op, the admin card
            // goes through, which makes three cards for the recipient.
            String out = server.run("join Ray", "Ray /snapshot postcards inbox", "quit Ray", "join Kim", "join Pam", "give Pam paper",
                    "Pam /snapshot", "panel Pam click print confirm", "Pam /snapshot postcard Pam x", "Pam /snapshot postcard Nobody x",
                    "Kim /snapshot postcards block Pam", "Pam /snapshot postcard Kim x", "Pam /snapshot postcard Ray " + text + "y",
                    "Pam /snapshot postcard Ray " + text, "core set VystormSnapshot postcards.per-day 2", "Pam /snapshot postcard Ray two",
                    "Pam /snapshot postcard Ray three", "op Pam", "Pam /snapshot postcard Ray admin");
            assertTrue(out.contains("[chat Pam] You can't send a postcard to yourself.") && out.contains("[chat Pam] Nobody has never played here.")
                    && out.contains("[chat Pam] This player doesn't take postcards from you.") && out.contains("[chat Pam] The text can have up to 80 characters."), out);
            assertTrue(out.contains("[chat Pam] You can send 2 postcards a day. Try again in 1440 min."), out);
            assertEquals(3, out.split("Postcard sent to Ray", -1).length - 1, out);
            // The recipient is still in inbox mode, so rejoining and waiting 100 ticks delivers
            // nothing until the cards are collected by command.
            assertFalse(server.run("join Ray", "tick 100").contains("You got"));
            out = server.run("Ray /snapshot postcards", "inv Ray");
            assertTrue(out.contains("[chat Ray] You got 3 postcards.") && out.contains("„" + text + "“") && out.contains("[chat Ray] 0 postcards still waiting."), out);
        }
    }

    @Test void rules() throws IOException {
        // clean drops the section sign together with the character after it. It turns tabs, line
        // separators and newlines into single spaces, collapses runs of them and trims the ends;
        // null becomes an empty string.
        assertEquals("a b c", Postcards.clean("\u00a7ca\tb\u2028 \n c "));
        assertEquals("", Postcards.clean(null));
        // The length limit counts code points: 80 emoji of two chars each are kept as 160 chars,
        // while 81 emoji are refused with null.
        assertEquals(160, Postcards.clean("\uD83D\uDE00".repeat(80)).length());
        assertNull(Postcards.clean("\uD83D\uDE00".repeat(81)));
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // A send exactly one day old no longer counts against a limit of 2, and one a millisecond
        // younger still does. A limit of 0 refuses even when there are no sends.
        assertTrue(Postcards.allowed(List.of(now - day, now - 1), now, 2));
        assertFalse(Postcards.allowed(List.of(now - day + 1, now - 1), now, 2));
        assertFalse(Postcards.allowed(List.of(), now, 0));
        Path file = dir.resolve("postcards.yml");
        AtomicFilesInterface files = new AtomicFilesInterface();
        Postcards cards = new Postcards(file, files);
        UUID to = UUID.randomUUID(), from = UUID.randomUUID();
        // An inbox holds 27 cards, so the 28th is refused. The first card is dated 90 s after the
        // start of the one-day window, so with a limit of 27 the sender waits 90 s, reported
        // rounded up as 2 minutes. A limit of 28 leaves room at once.
        for (int i = 0; i < 27; i++) assertTrue(cards.keep(to, new Postcards.Card(i, from, "F", "", i == 0 ? now - day + 90_000 : now), true));
        assertFalse(cards.keep(to, new Postcards.Card(27, from, "F", "", now), true));
        assertEquals(2, cards.minutesUntilAllowed(from, now, 27));
        assertEquals(0, cards.minutesUntilAllowed(from, now, 28));
        assertTrue(cards.block(to, from, true) && cards.deliveryMode(to, true));
        // A fresh instance on the same file reads back the pending count, the block, inbox-only
        // mode and the send history. A card acknowledged there is gone after another reload.
        Postcards back = new Postcards(file, files);
        assertTrue(back.pending(to) == 27 && back.blocked(to, from) && back.inboxOnly(to) && !back.mayBeSent(from, now, 27));
        assertTrue(back.acknowledge(to, back.waiting(to).getFirst()));
        assertEquals(26, new Postcards(file, files).pending(to));
    }
}
