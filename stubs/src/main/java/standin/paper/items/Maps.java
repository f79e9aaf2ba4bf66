/*
 * Stand-in server: the map registry (ids kept in <server dir>/maps.txt as "id world" lines, so they
 * survive a restart) and the drawing of a map for a player as the client would see it (its
 * renderers onto their canvases, composed in order), also as a PNG.
 */
package standin.paper.items;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class Maps {
    private static final TreeMap<Integer, String> stored = new TreeMap<>();
    private static final Map<Integer, MapView> views = new HashMap<>();
    private static Path file;

    private Maps() {}

    /** Starts a server run over dir: forgets the loaded maps and reads the stored ids. */
    public static synchronized void open(Path dir) throws IOException {
        file = dir.resolve("maps.txt");
        stored.clear();
        views.clear();
        if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
            String[] p = line.split(" ", 2);
            if (p.length == 2) stored.put(Integer.parseInt(p[0]), p[1]);
        }
    }

    /** A new map with the next id (Server.createMap); fires MapInitializeEvent. */
    public static MapView create(World world) {
        MapView view;
        synchronized (Maps.class) {
            int id = stored.isEmpty() ? 0 : stored.lastKey() + 1;
            try {
                Files.writeString(file, id + " " + world.getName() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            stored.put(id, world.getName());
            views.put(id, view = new PaperMapView(id, world));
        }
        Bukkit.getPluginManager().callEvent(new MapInitializeEvent(view));
        return view;
    }

    /** The map with this id, or null (Server.getMap); a stored map's first call in a run loads it and fires MapInitializeEvent. */
    public static MapView get(int id) {
        MapView view;
        synchronized (Maps.class) {
            view = views.get(id);
            if (view != null || !stored.containsKey(id)) return view;
            views.put(id, view = new PaperMapView(id, Bukkit.getWorld(stored.get(id))));
        }
        Bukkit.getPluginManager().callEvent(new MapInitializeEvent(view));
        return view;
    }

    /** Runs the map's renderers for the viewer and returns the 128x128 colour bytes it shows. */
    public static byte[] render(MapView view, Player viewer) {
        PaperMapView v = (PaperMapView) view;
        byte[] out = new byte[128 * 128];
        for (MapRenderer renderer : v.renderers) {
            PaperMapView.Canvas canvas;
            synchronized (v.canvases) {
                canvas = v.canvases.computeIfAbsent(renderer, r -> new HashMap<>())
                        .computeIfAbsent(renderer.isContextual() ? viewer.getUniqueId() : null, k -> new PaperMapView.Canvas());
            }
            renderer.render(view, canvas, viewer);
            for (int i = 0; i < out.length; i++) {
                byte c = canvas.pixels[i];
                // -1 is "not drawn"; -8 to -2 lie past the colour table
                if (c >= 0 || c <= -9) out[i] = c;
            }
        }
        return out;
    }

    /** Renders the map for the viewer and writes it as a 128x128 PNG (undrawn pixels clear). */
    public static void savePng(MapView view, Player viewer, Path file) throws IOException {
        byte[] pixels = render(view, viewer);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) image.setRGB(i % 128, i / 128, MapPalette.getColor(pixels[i]).getRGB());
        if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
        ImageIO.write(image, "png", file.toFile());
    }
}
