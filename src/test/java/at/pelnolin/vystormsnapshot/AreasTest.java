/*
 * Checks that an area denying take-photos refuses every kind of shot from inside it: a click, an
 * operator's capture, and a timed photo whose player walks in. Steve is placed at 0 64 0, inside
 * the box from -5 60 -5 to 5 70 5, and steps out to x 20 to show the same actions work there.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: no photos in an area that denies take-photos. */
class AreasTest {
    /**
     * The exact chat line expected on each refusal.
     */
    static final String TOLD = "[chat Steve] Not allowed in area quiet: Take photos";
    @TempDir Path dir;

    @Test void noPhotosInADeniedArea() {
        try (Boot s = new Boot(dir)) {
            // A cooldown of 0 keeps one shot from holding back the next, so only the area can
            // refuse.
            s.run("join Steve op", "core set VystormSnapshot cooldown-seconds 0", "core area quiet world -5 60 -5 5 70 5 deny take-photos",
                    "move Steve 0 64 0 0 0", "Steve /snapshot give", "give Steve paper 2");
            String out = s.run("click Steve left", "tick 5", "inv Steve");
            // The paper count stays at 2, so a refused photo spends no film.
            assertTrue(out.contains(TOLD) && out.contains("PAPER x2") && !out.contains("Developing"), out);
            // An operator's capture from inside is refused too.
            out = s.run("Steve /snapshot capture world 20 64 0 0 0", "tick 5");
            assertTrue(out.contains(TOLD) && !out.contains("Captured"), out);
            // A timed photo started outside is cancelled when the player walks in.
            s.run("move Steve 20 64 0", "Steve /snapshot camera", "panel Steve select timer 3", "panel Steve close");
            // 70 ticks cover the 3-second timer (60 ticks at 20 per second), so the cancel has had
            // time to fire.
            out = s.run("click Steve left", "move Steve 0 64 0", "tick 70");
            assertTrue(out.contains("Photo in 3") && out.contains(TOLD) && out.contains("Timed photo cancelled."), out);
            out = s.run("move Steve 20 64 0", "click Steve left", "tick 70");
            assertTrue(out.contains("[actionbar Steve] Developing...") && !out.contains(TOLD), out);
            assertFalse(out.contains("cancelled"), out);
        }
    }
}
