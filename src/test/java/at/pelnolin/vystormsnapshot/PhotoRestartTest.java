package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: stored photos are drawn again after a restart. */
class PhotoRestartTest {
    @TempDir Path dir;

    private int[] seen(Boot server, String name) throws IOException {
        server.run("map 0 " + dir.resolve(name));
        return ImageIO.read(dir.resolve(name).toFile()).getRGB(0, 0, 128, 128, null, 0, 128);
    }

    @Test void photosSurviveARestart() throws IOException {
        try (Boot server = new Boot(dir)) {
            // Stone grey is one of the colours that must come back exactly, not as its nearest 5-bit neighbour.
            server.run(TakePhotoTest.NO_SKINS, "fill world -4 64 4 4 68 4 STONE", "join Steve op", "Steve /snapshot give",
                    "give Steve PAPER 1", "click Steve left");
            server.until("Your photo is ready.");
            int[] before = seen(server, "before.png");
            assertTrue(Arrays.stream(before).distinct().count() > 1, "sky and ground");
            server.run("restart");
            assertArrayEquals(before, seen(server, "after.png"));
            // An archived photo is still drawn.
            server.run("console /snapshot status storage 0 archive", "restart");
            assertArrayEquals(before, seen(server, "archived.png"));
        }
    }
}
