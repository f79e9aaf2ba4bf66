/*
 * Tests player skins in rendered photos on three levels. A full server shot must show another
 * player in several colours. A direct PlayerFigure hit test checks which way the head top is
 * turned. A SkinCache built with injected profile lookup, fetcher, executor, clock and warning
 * sink lets its retry waits and warnings be traced step by step. The first test makes downloads
 * fail to see the failure reported, and it restores them in finally before closing the server.
 */
package at.pelnolin.vystormsnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.items.PaperProfile;

/** J17: players in photos wear their skins, the head top turned the right way; SkinCache's retry rules. */
class SkinsTest {
    @TempDir Path dir;

    @Test void drawsPlayersWithTheirSkins() throws IOException {
        Boot s = new Boot(dir);
        try {
            // Steve at the origin looks toward +z, and the other player stands 3 blocks ahead
            // facing back, so the shot shows the front of the body. The status wait makes sure
            // both skins are cached before the shot.
            s.run("join Steve op", "join Alex", "move Steve 0 64 0 0 0", "move Alex 0 64 3 180 0",
                    "Steve /snapshot give", "give Steve paper");
            s.until("Player skins: 2 cached", "Steve /snapshot status");
            TexturesTest.shoot(s, "Steve");
            BufferedImage photo = TexturesTest.map(s, 0);
            // Alex's body: hair, face, shirt, trousers; a plain figure is one colour.
            Set<Integer> colours = new HashSet<>();
            // An 8 pixel wide strip, x 60 to 67 and y 60 to 115, is sampled. At least 4 distinct
            // colours there show a skinned figure rather than a plain one.
            for (int y = 60; y < 116; y++) for (int x = 60; x < 68; x++) colours.add(photo.getRGB(x, y));
            assertTrue(colours.size() >= 4, colours.size() + " colours");
            // While downloads fail, the newly joined player's skin stays waiting and the status
            // names the HTTP 503 answer.
            s.run("mojang down", "join Bob");
            String out = s.until("Player skins: 2 cached, 1 waiting, last failure ", "Steve /snapshot status");
            assertTrue(out.contains("Bob: textures.minecraft.net answered HTTP 503"), out);
        } finally {
            // Downloads are restored before closing, even when an assertion failed.
            s.run("mojang up");
            s.close();
        }
    }

    @Test void headTopRowBesideTheFaceIsDrawnAtTheFront() throws IOException {
        // The skin's head top is blue but for its last row (y 7), the one beside the face.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) for (int x = 8; x < 16; x++) image.setRGB(x, y, y == 7 ? 0xFFFF0000 : 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The figure stands at the origin, turned to yaw 0, 1.8 blocks tall.
        PlayerFigure figure = new PlayerFigure(new PlayerFigure.Skin(SurfaceTexture.read(png.toByteArray(), 64), false),
                new Vector(0, 0, 0), 0, 1.8);
        // At yaw 0 the face looks south (+z); a ray straight down just behind the face.
        PlayerFigure.Hit hit = figure.hit(new Vector(0, 3, .2), new Vector(0, -1, 0), 10);
        assertEquals(BlockFace.UP, hit.face());
        // The red row is hit, so skin row 7 lies at the front edge of the top face. The colour
        // comes back without its alpha byte.
        assertEquals(0xFF0000, hit.color());
    }

    @Test void retriesAfterGrowingWaitsAndWarnsOncePerKind() throws IOException {
        UUID id = UUID.randomUUID();
        // The proxy answers getName with Bob and every other call with the random id.
        Player bob = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "Bob" : id);
        AtomicLong clock = new AtomicLong();
        List<String> warnings = new ArrayList<>();
        // Fetch outcomes in order: two HTTP failures, then an unreadable image, then the skin for
        // every later fetch.
        List<Exception> next = new ArrayList<>(List.of(new SkinCache.Failure(SkinCache.Cause.HTTP, "HTTP 503"),
                new SkinCache.Failure(SkinCache.Cause.HTTP, "HTTP 500"), new IllegalStateException("bad png")));
        int[] fetches = {0};
        SurfaceTexture skin = SurfaceTexture.read(TexturesTest.png(1, 2), 64);
        // Runnable::run runs each fetch on the calling thread, so the fetch count is settled when
        // request returns. The profile lookup always yields Bob's profile.
        SkinCache cache = new SkinCache(p -> new PaperProfile(id, "Bob", PaperProfile.skinOf("Bob")), name -> null, url -> {
            fetches[0]++;
            if (next.isEmpty()) return skin;
            Exception e = next.removeFirst();
            if (e instanceof IOException io) throw io;
            throw (RuntimeException) e;
        }, Runnable::run, clock::get, warnings::add);
        // Waits of 30 s, then 2 min, then 10 min; the same kind of failure warns once an hour.
        long[] at = {0, 29_999, 30_000, 149_999, 150_000, 749_999, 750_000, 750_001};
        int[] expected = {1, 1, 2, 2, 3, 3, 4, 4};
        // At 0 the first fetch fails and sets a 30 s wait. At 30_000 it fetches again, fails, and
        // waits 2 min until 150_000. That fetch fails on the image and waits 10 min until 750_000,
        // where the fourth fetch succeeds, and at 750_001 the cached skin is used.
        for (int i = 0; i < at.length; i++) {
            clock.set(at[i]);
            cache.request(bob);
            assertEquals(expected[i], fetches[0], "at " + at[i]);
        }
        // Only two warnings appear: the 503, and the bad image as a new kind. The 500 falls within
        // the hour of the first HTTP warning.
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(1).contains("the skin image could not be read"), warnings.get(1));
        // The status holds one cached skin, none waiting, the last failure message and its time,
        // 150_000.
        assertEquals(new SkinCache.Status(1, 0, "Bob: the skin image could not be read (java.lang.IllegalStateException: bad png)", 150_000),
                cache.status());
        assertTrue(cache.get(id) != null);
        // refresh fetches again even though the skin is cached, which makes the fifth fetch.
        cache.refresh(List.of(bob));
        assertEquals(5, fetches[0]);
        // Only Mojang's texture host, rewritten to https.
        assertEquals(URI.create("https://textures.minecraft.net/texture/" + "ab".repeat(16)),
                SkinCache.skinUri(URI.create("http://textures.minecraft.net/texture/" + "ab".repeat(16)).toURL()));
        // A foreign host, an explicit port or a path outside /texture/ is each rejected with cause
        // URL.
        for (String bad : List.of("https://example.com/texture/", "https://textures.minecraft.net:8443/texture/",
                "https://textures.minecraft.net/skin/"))
            assertEquals(SkinCache.Cause.URL, assertThrows(SkinCache.Failure.class,
                    () -> SkinCache.skinUri(URI.create(bad + "ab".repeat(16)).toURL())).cause);
    }
}
