/*
 * Boots the stand-in server over a fresh directory with the Core stand-in and this plug-in, loaded
 * through its plugin.yml from the build's classes, and runs console lines as an operator would.
 */
package at.pelnolin.vystormsnapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import standin.Console;

import static org.junit.jupiter.api.Assertions.assertTrue;

final class Boot implements AutoCloseable {
    final Path dir;
    /** What the server printed while it started. */
    final String started;
    private final Console console;

    Boot(Path dir) {
        this.dir = dir;
        try {
            console = new Console(dir, List.of(Path.of("classes").toAbsolutePath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = console.run("");
    }

    /** Runs the lines one after another and returns all they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(console.run(line));
        return out.toString();
    }

    /**
     * Runs the lines, then ticks and runs them again until the console shows text: rendering, saving
     * and downloads take real time. Returns all that was printed.
     */
    String until(String text, String... lines) {
        StringBuilder out = new StringBuilder(run(lines));
        for (long end = System.nanoTime() + 30_000_000_000L; out.indexOf(text) < 0 && System.nanoTime() < end; )
            out.append(run("tick 5")).append(run(lines));
        assertTrue(out.indexOf(text) >= 0, text + " not in " + out);
        return out.toString();
    }

    /** The plug-in's data folder. */
    Path data() {
        return dir.resolve("plugins/VystormSnapshot");
    }

    @Override public void close() {
        console.close();
    }
}
