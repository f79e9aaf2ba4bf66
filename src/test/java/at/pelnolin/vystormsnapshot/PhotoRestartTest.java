package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: stored photos are drawn again after a restart; reload map and status storage. */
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
            // reload map reads the stored file again.
            BufferedImage blue = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 128 * 128; i++) blue.setRGB(i % 128, i / 128, 0x3048b0);
            ImageIO.write(blue, "png", server.data().resolve("photos/0.png").toFile());
            String out = server.run("console /snapshot reload map 0", "console /snapshot reload map 7");
            assertTrue(out.contains("[console] Reloaded."), out);
            assertTrue(out.contains("[console] No stored photo for map 7."), out);
            int[] reloaded = seen(server, "reloaded.png");
            assertEquals(1, Arrays.stream(reloaded).distinct().count());
            server.until("[console] 1 stored maps, " + Files.size(server.data().resolve("photos/0.png")) + " bytes.",
                    "console /snapshot status storage");
            out = server.run("console /snapshot status storage 0", "console /snapshot status storage 0 archive", "restart");
            assertTrue(out.contains("[console] Maps [0] · gallery ✗ · contest ✗ · collections []"), out);
            assertTrue(out.contains("[console] Archived maps [0]."), out);
            // An archived photo is still drawn.
            assertTrue(Files.isRegularFile(server.data().resolve("photos/archive/0.png")));
            assertArrayEquals(reloaded, seen(server, "archived.png"));
        }
    }
}
