/*
 * Reads the %snapshot_…% placeholders and the photos and likes rankings on a booted server, from a
 * fresh start through a photo, a like, a contest entry and a collection. It then checks that
 * switching off the gallery or the rankings blanks the values and removes the rankings.
 * SnapshotRankings.likes is also called directly to check how likes and names are tallied per
 * player.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.TexturesTest.shoot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: the %snapshot_…% placeholders and the photos and likes rankings. */
class PlaceholdersTest {
    /**
     * One command expands ten placeholders separated by spaces, so an empty value shows as a
     * double space.
     */
    static final String ALL = "core placeholder Steve %snapshot_photos% %snapshot_gallery_shown% %snapshot_gallery_max%"
            + " %snapshot_gallery_likes% %snapshot_collections% %snapshot_contest_running% %snapshot_contest_theme%"
            + " %snapshot_contest_ends_minutes% %snapshot_contest_entries% %snapshot_camera_cooldown%";
    @TempDir Path dir;

    @Test void readsPlaceholdersAndRankings() {
        try (Boot s = new Boot(dir)) {
            String out = s.run("join Steve op", "join Alex", ALL);
            // On a fresh server every count is 0 and no contest runs, so the theme is blank; the
            // gallery maximum reads 20.
            assertTrue(out.contains("[console] 0 0 20 0 0 false  0 0 0\n"), out);
            s.run("core set VystormSnapshot photo-quality.default normal", "Steve /snapshot give", "give Steve paper",
                    "console /snapshot give Alex", "give Alex paper 2", "Alex /snapshot format 2x1");
            // Right after the click the camera cooldown reads 4 or 5.
            out = s.run("click Steve left", "core placeholder Steve %snapshot_camera_cooldown%");
            assertTrue(out.matches("(?s).*\\[console] [45]\n.*"), out);
            s.until("[actionbar Steve] Your photo is ready.");
            shoot(s, "Alex");
            s.run("Steve /snapshot album", "panel Steve click publish", "Alex /snapshot gallery", "panel Alex click like",
                    "Steve /snapshot contest start 2 Sunsets", "Steve /snapshot contest", "panel Steve click enter-picker",
                    "panel Steve click enter confirm", "Steve /snapshot albums create Trips");
            out = s.run(ALL);
            // After the steps above, each count is 1 and the theme is Sunsets. The 2-hour round
            // has 119 or 120 minutes left, depending on timing.
            assertTrue(out.matches("(?s).*\\[console] 1 1 20 1 1 true Sunsets 1(19|20) 1 [0-5]\n.*"), out);
            // Best first: Alex's 2x1 photo is two album maps.
            out = s.run("core ranking snapshot photos", "core ranking snapshot likes");
            // The photos ranking counts album maps, so Alex's 2x1 photo scores 2 and ranks above
            // Steve.
            assertTrue(out.contains("1. Alex 2\n[console] 2. Steve 1\n[console] Most likes"), out);
            assertTrue(out.contains("likes in the gallery\n[console] 1. Steve 1\n"), out);
            // A switched-off module reads blank, and its ranking goes.
            out = s.run("core set VystormSnapshot gallery.enabled false", "core placeholder Steve [%snapshot_gallery_likes%]",
                    "core ranking snapshot likes", "core ranking snapshot photos");
            // With the gallery off, its placeholder expands to nothing and the likes ranking is
            // gone, while the photos ranking remains.
            assertTrue(out.contains("[console] []\n[console] no ranking snapshot likes\n[console] Most photos"), out);
            out = s.run("core set VystormSnapshot rankings.enabled false", "core ranking snapshot photos");
            assertTrue(out.contains("[console] no ranking snapshot photos"), out);
        }
    }

    @Test void keepsTheLastUsableName() {
        UUID ann = new UUID(0, 1), bo = new UUID(0, 2);
        // Likes are summed per player in first-seen order: Ann 2+1+0 = 3 and Bo 0+3 = 3. The name
        // kept is the last usable one, so "?" and "" leave Ann as "Ann", and Bo becomes "Bob".
        var tally = SnapshotRankings.likes(List.of(exhibit(ann, "Ann", 2), exhibit(bo, "Bo", 0), exhibit(ann, "?", 1),
                exhibit(ann, "", 0), exhibit(bo, "Bob", 3)));
        assertEquals(List.of(ann, bo), List.copyOf(tally.keySet()));
        assertEquals("Ann 3 Bob 3", tally.get(ann).name + " " + tally.get(ann).value + " " + tally.get(bo).name + " " + tally.get(bo).value);
    }

    /**
     * Builds an exhibit for the given player and name with that many random likers.
     */
    private static Gallery.Exhibit exhibit(UUID who, String name, int likes) {
        Gallery.Exhibit x = new Gallery.Exhibit(0, who, name, "2026-01-01", 0);
        for (int i = 0; i < likes; i++) x.likes.add(UUID.randomUUID());
        return x;
    }
}
