/*
 * Boots a test server and checks that the plugin starts, writes its config and answers through its
 * command alias, menu entries, core admin entry and placeholder. It also checks that the plugin
 * refuses to run its features when the reported Core version is too old.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: the start, and the refusal of an older Core. */
class StartTest {
    @TempDir Path dir;

    @Test void startsAndAnswers() {
        try (Boot server = new Boot(dir)) {
            assertTrue(Files.isRegularFile(server.data().resolve("config.yml")));
            String out = server.run("join Steve op", "Steve /vsnapshot help", "menu Steve", "core admin",
                    "core placeholder Steve %snapshot_photos%");
            assertTrue(out.contains("/snapshot give"), out);
            assertTrue(out.contains("[menu Steve] album (book): Photo album") && out.contains("[menu Steve] gallery (painting)"), out);
            assertTrue(out.contains("[console] snapshot (Vystorm Snapshot, VystormSnapshot) opens /snapshot capture-form"), out);
            // The placeholder gives 0 photos for a player who has taken none.
            assertTrue(out.endsWith("[console] 0\n"), out);
        }
    }

    @Test void refusesAnOlderCore() {
        // The version is set before the server boots and cleared in finally, so later tests in the
        // same JVM are not affected.
        System.setProperty("standin.core.version", "0.65.9");
        try (Boot server = new Boot(dir)) {
            assertTrue(server.started.contains("Vystorm Core 0.66.0 or newer is required"), server.started);
            String out = server.run("console /snapshot help");
            // Refused at start, the plugin offers no snapshot subcommands in help.
            assertFalse(out.contains("/snapshot give"), out);
        } finally {
            System.clearProperty("standin.core.version");
        }
    }
}
