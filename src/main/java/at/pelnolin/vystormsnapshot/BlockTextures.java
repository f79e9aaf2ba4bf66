/*
 * Loads block textures, block models and blockstate JSON from a resource-pack zip, then samples a
 * colour for a point on a block face. A blockstate string is matched to a variant, which gives a
 * model and its x/y rotation. The model's parent chain is merged, and its faces are grouped per
 * side into a Prepared value. Prepared values are cached by state string and by BlockData.
 * Sampling undoes the variant rotation, picks the side, finds the elements whose box holds the
 * point, maps it to texture coordinates and composites each hit over the result so far.
 */
package at.pelnolin.vystormsnapshot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.Vector;

final class BlockTextures {
    /**
     * Has no images, so every sample call returns its fallback through the images.isEmpty() check.
     */
    static final BlockTextures EMPTY = new BlockTextures(Map.of(), Map.of(), Map.of());

    /**
     * Texture variables merged along the parent chain, with the child's values winning, plus the
     * element array, which may come from a parent.
     */
    private record Model(Map<String,String> textures, JsonArray elements) {}
    /**
     * The resolved model and the variant's x and y rotations in degrees.
     */
    private record Selection(Model model, int x, int y) {}
    /**
     * The array index is the side number used in Prepared.faces and in paint: 0 up, 1 down, 2
     * north, 3 south, 4 west, 5 east.
     */
    private static final String[] SIDES = {"up","down","north","south","west","east"};

    /**
     * from/to are in block units, divided by 16 in bounds. uv is null when absent and empty when
     * the array is not length 4. rotation counts quarter turns from 0 to 3. tinted is set when
     * tintindex is present.
     */
    private record Face(double[] from, double[] to, SurfaceTexture image, double[] uv, int rotation, boolean tinted) {}
    private record Prepared(int x, int y, Face[][] faces) {}
    /**
     * Compared by identity in paint, so any state that cannot be resolved samples as its fallback.
     */
    private static final Prepared NONE = new Prepared(0, 0, new Face[6][]);

    private final Map<String,SurfaceTexture> images;
    private final Map<String,JsonObject> models;
    private final Map<String,JsonObject> states;
    /**
     * Both caches are bounded by clearing them whole once they hold 4096 entries.
     */
    private final Map<String,Prepared> resolved = new HashMap<>();
    private final Map<BlockData,Prepared> byData = new HashMap<>();

    private BlockTextures(Map<String,SurfaceTexture> images, Map<String,JsonObject> models,
                          Map<String,JsonObject> states) {
        this.images = Map.copyOf(images);
        this.models = Map.copyOf(models);
        this.states = Map.copyOf(states);
    }

    int size() {
        return images.size();
    }

    /**
     * The key drops the prefix and extension, e.g. textures/block/stone.png becomes "block/stone",
     * models/block/stone.json becomes "block/stone" and blockstates/stone.json becomes "stone".
     * Any limit breach or bad JSON aborts the whole load with an IOException.
     */
    static BlockTextures load(Path path) throws IOException {
        Map<String,SurfaceTexture> images = new HashMap<>();
        Map<String,JsonObject> models = new HashMap<>();
        Map<String,JsonObject> states = new HashMap<>();
        long decoded = 0;
        long total = 0;
        int entries = 0;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements();) {
                ZipEntry entry = all.nextElement();
                String name = entry.getName();
                if (!name.startsWith("assets/minecraft/") || entry.isDirectory()) {
                    continue;
                }
                boolean png = name.startsWith("assets/minecraft/textures/block/") && name.endsWith(".png");
                boolean model = name.startsWith("assets/minecraft/models/block/") && name.endsWith(".json");
                boolean state = name.startsWith("assets/minecraft/blockstates/") && name.endsWith(".json");
                // Entry count, byte size and pixel count of the pack are bounded
                if (!png && !model && !state || ++entries > 20_000) {
                    // Short-circuiting means ++entries runs only for kept asset kinds, so the
                    // 20,001st texture, model or state fails the load.
                    if (entries > 20_000) throw new IOException("Too many texture assets");
                    continue;
                }
                int cap = png ? 2 * 1024 * 1024 : 256 * 1024;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(entry)) {
                    // Reading one byte past the cap shows an oversized entry without reading it
                    // all: PNGs up to 2 MiB, JSON up to 256 KiB.
                    bytes = in.readNBytes(cap + 1);
                }
                // total sums the bytes of every kept entry against a 64 MiB budget.
                if (bytes.length > cap || (total += bytes.length) > 64 * 1024 * 1024L) {
                    throw new IOException("Texture pack exceeds size limit");
                }
                if (png) {
                    SurfaceTexture image = SurfaceTexture.read(bytes, 1024);
                    // Pixel counts add up across all images, e.g. sixteen 1024×1024 textures use
                    // the whole budget.
                    if ((decoded += (long) image.width * image.height) > 16_777_216L) {
                        throw new IOException("Texture pixel budget exceeded");
                    }
                    images.put(name.substring("assets/minecraft/textures/".length(), name.length() - 4), image);
                } else try {
                    // Syntax errors and non-object JSON both throw runtime exceptions, which are
                    // rethrown as IOException naming the entry.
                    JsonObject object = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    (model ? models : states).put(name.substring((model
                            ? "assets/minecraft/models/" : "assets/minecraft/blockstates/").length(), name.length() - 5), object);
                } catch (RuntimeException invalid) {
                    throw new IOException("Invalid model asset: " + name, invalid);
                }
            }
        }
        return new BlockTextures(images, models, states);
    }

    int sample(BlockData data, BlockFace face, Vector point, int fallback) {
        // A footprint of 0 makes paint take a point sample.
        return sample(data, face, point.getX(), point.getY(), point.getZ(), fallback, 0);
    }

    int sample(BlockData data, BlockFace face, double x, double y, double z, int fallback, double footprint) {
        if (face == null || images.isEmpty()) return fallback;
        try {
            // The BlockData cache skips getAsString and the string-keyed lookup on repeat calls.
            // Any runtime failure yields the fallback.
            Prepared prepared = byData.get(data);
            if (prepared == null) {
                if (byData.size() >= 4096) byData.clear();
                byData.put(data, prepared = prepared(data.getAsString()));
            }
            return paint(prepared, face, x, y, z, fallback, footprint);
        } catch (RuntimeException invalidModel) {
            return fallback;
        }
    }

    int sample(String state, BlockFace face, double x, double y, double z, int fallback) {
        return sample(state, face, x, y, z, fallback, 0);
    }

    int sample(String state, BlockFace face, double x, double y, double z, int fallback, double footprint) {
        if (face == null || images.isEmpty()) return fallback;
        try {
            return paint(prepared(state), face, x, y, z, fallback, footprint);
        } catch (RuntimeException invalidModel) {
            return fallback;
        }
    }

    private Prepared prepared(String state) {
        Prepared found = resolved.get(state);
        if (found == null) {
            // Clearing everything when full trades a later re-resolve for bounded memory.
            if (resolved.size() >= 4096) resolved.clear();
            try {
                Selection selection = select(state);
                found = selection == null ? NONE : prepare(selection);
            } catch (RuntimeException invalid) {
                // Failures are cached as NONE too, so a broken state is not parsed again on every
                // sample.
                found = NONE;
            }
            resolved.put(state, found);
        }
        return found;
    }

    /**
     * For each side, collects the elements that have a face there with a texture resolving to a
     * loaded image. Faces with missing images are skipped. The order of the elements array is
     * kept, and paint composites in that order.
     */
    private Prepared prepare(Selection selected) {
        Face[][] faces = new Face[6][];
        for (int s = 0; s < 6; s++) {
            List<Face> list = new ArrayList<>();
            for (JsonElement element : selected.model.elements) {
                JsonObject object = element.getAsJsonObject();
                JsonObject all = object.getAsJsonObject("faces");
                if (all == null || !all.has(SIDES[s])) continue;
                JsonObject face = all.getAsJsonObject(SIDES[s]);
                if (!face.has("texture")) continue;
                SurfaceTexture image = images.get(texture(face.get("texture").getAsString(), selected.model.textures));
                if (image == null) continue;
                double[] uv = null;
                if (face.has("uv")) {
                    JsonArray uvArray = face.getAsJsonArray("uv");
                    // A uv array without 4 entries becomes empty. paint still uses
                    // element-relative coordinates because uv is non-null, but it skips the /16
                    // remap.
                    uv = uvArray.size() == 4 ? new double[]{
                            uvArray.get(0).getAsDouble(), uvArray.get(1).getAsDouble(),
                            uvArray.get(2).getAsDouble(), uvArray.get(3).getAsDouble()} : new double[0];
                }
                // Degrees become quarter turns, e.g. 270 gives 3, -90 gives floorMod(-1,4)=3, and
                // 45 gives 0.
                int rotation = face.has("rotation") ? Math.floorMod(face.get("rotation").getAsInt() / 90, 4) : 0;
                list.add(new Face(bounds(object, "from", 0), bounds(object, "to", 1),
                        image, uv, rotation, face.has("tintindex")));
            }
            faces[s] = list.toArray(Face[]::new);
        }
        return new Prepared(selected.x, selected.y, faces);
    }

    private static int paint(Prepared selected, BlockFace face, double x, double y, double z, int fallback, double footprint) {
        if (selected == NONE) return fallback;
        // Point and face normal are rotated back about the block centre into unrotated model
        // space.
        double[] local = unrotate(x - .5, y - .5, z - .5, selected.x, selected.y);
        double[] normal = unrotate(face.getModX(), face.getModY(), face.getModZ(), selected.x, selected.y);
        // The dominant axis of the rotated normal picks the side. E.g. an UP face with variant
        // x=90 unrotates from (0,1,0) to (0,0,1), so it reads side 3 (south).
        int side = normal[1] > .5 ? 0 : normal[1] < -.5 ? 1 : normal[0] > .5 ? 5
                : normal[0] < -.5 ? 4 : normal[2] > .5 ? 3 : 2;
        x = local[0] + .5;
        y = local[1] + .5;
        z = local[2] + .5;
        // Whole-block projection onto the side, e.g. x=0.25 on north gives u=0.75, since x runs
        // right to left when north is seen from outside.
        double u = switch (side) {
            case 2 -> 1 - x;
            case 4 -> z;
            case 5 -> 1 - z;
            default -> x;
        };
        double v = switch (side) {
            case 0 -> z;
            case 1 -> 1 - z;
            default -> 1 - y;
        };
        // Starts at fallback, and each matching element is composited over the previous result in
        // model order.
        int result = fallback;
        for (Face f : selected.faces[side]) {
            double[] from = f.from;
            double[] to = f.to;
            // The .001 slack keeps points lying exactly on an element boundary inside it.
            if (x < from[0] - .001 || x > to[0] + .001 || y < from[1] - .001 || y > to[1] + .001
                    || z < from[2] - .001 || z > to[2] + .001) continue;
            double texU = u;
            double texV = v;
            if (f.uv != null) {
                // With a uv rectangle, coordinates are taken relative to the element box so the
                // rectangle spans the element. The .0001 floor stops division by zero on flat
                // elements.
                double relX = (x - from[0]) / Math.max(.0001, to[0] - from[0]);
                double relY = (y - from[1]) / Math.max(.0001, to[1] - from[1]);
                double relZ = (z - from[2]) / Math.max(.0001, to[2] - from[2]);
                texU = switch (side) {
                    case 2 -> 1 - relX;
                    case 4 -> relZ;
                    case 5 -> 1 - relZ;
                    default -> relX;
                };
                texV = switch (side) {
                    case 0 -> relZ;
                    case 1 -> 1 - relZ;
                    default -> 1 - relY;
                };
            }
            // Each quarter turn maps (u,v) to (1-v,u), e.g. (0.2,0.7) becomes (0.3,0.2).
            for (int i = 0; i < f.rotation; i++) {
                double old = texU;
                texU = 1 - texV;
                texV = old;
            }
            if (f.uv != null && f.uv.length == 4) {
                // uv is in 0..16 texture units, e.g. uv [0,0,8,8] with texU .5 gives (0+.5*8)/16 =
                // .25.
                texU = (f.uv[0] + texU * (f.uv[2] - f.uv[0])) / 16;
                texV = (f.uv[1] + texV * (f.uv[3] - f.uv[1])) / 16;
            }
            // A positive footprint uses the area sample, scaled by the image's frame(). Zero uses
            // the point sample.
            int texel = footprint > 0 ? f.image.sample(texU, texV, footprint * f.image.frame()) : f.image.sample(texU, texV);
            result = SurfaceTexture.composite(texel, result, fallback, f.tinted);
        }
        return result;
    }

    private static double[] bounds(JsonObject object, String key, double defaultValue) {
        // A missing from defaults to 0 and a missing to defaults to 1, so the element covers the
        // full block.
        if (!object.has(key)) return new double[]{defaultValue, defaultValue, defaultValue};
        JsonArray values = object.getAsJsonArray(key);
        return new double[]{values.get(0).getAsDouble() / 16, values.get(1).getAsDouble() / 16,
                values.get(2).getAsDouble() / 16};
    }

    /**
     * Splits "name[k=v,...]" by dropping the last character as the closing bracket. E.g.
     * "minecraft:oak_log[axis=x]" gives name "oak_log" and props {axis=x}. The first variant in
     * JSON order whose terms all match wins. An empty key matches anything. For an array, its
     * first entry is used.
     */
    private Selection select(String full) {
        int bracket = full.indexOf('[');
        String name = key(bracket < 0 ? full : full.substring(0, bracket));
        Map<String, String> props = new HashMap<>();
        if (bracket >= 0) {
            for (String pair : full.substring(bracket + 1, full.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) props.put(parts[0], parts[1]);
            }
        }
        JsonObject definition = states.get(name);
        JsonObject variant = null;
        if (definition != null && definition.has("variants")) for (var entry : definition.getAsJsonObject("variants").entrySet()) {
            boolean match = true;
            for (String term : entry.getKey().split(",")) if (!term.isEmpty()) {
                String[] pair = term.split("=", 2);
                // A property absent from the state gives null, which no split alternative equals,
                // so that variant fails.
                if (pair.length != 2 || !Arrays.asList(pair[1].split("\\|")).contains(props.get(pair[0]))) match = false;
            }
            if (match) {
                JsonElement value = entry.getValue();
                variant = (value.isJsonArray() ? value.getAsJsonArray().get(0) : value).getAsJsonObject();
                break;
            }
        }
        // Without a matching variant, or one lacking "model", falls back to "block/<name>".
        String modelName = variant != null && variant.has("model") ? variant.get("model").getAsString() : "block/" + name;
        Model model = model(key(modelName), new HashSet<>());
        return model == null ? null : new Selection(model,
                variant != null && variant.has("x") ? variant.get("x").getAsInt() : 0,
                variant != null && variant.has("y") ? variant.get("y").getAsInt() : 0);
    }

    private Model model(String name, Set<String> seen) {
        // A chain of 16 or more models, or a repeated name, returns null. A null parent is treated
        // as no parent, so the child still resolves.
        if (seen.size() >= 16 || !seen.add(name)) return null;
        JsonObject object = models.get(name);
        if (object == null) return null;
        Model parent = object.has("parent") ? model(key(object.get("parent").getAsString()), seen) : null;
        Map<String,String> textures = new HashMap<>();
        if (parent != null) textures.putAll(parent.textures);
        if (object.has("textures")) object.getAsJsonObject("textures").entrySet().forEach(e ->
                textures.put(e.getKey(), e.getValue().getAsString()));
        return new Model(textures, object.has("elements") ? object.getAsJsonArray("elements")
                : parent == null ? new JsonArray() : parent.elements);
    }

    private static String texture(String ref, Map<String,String> definitions) {
        Set<String> seen = new HashSet<>();
        // Follows "#var" references for up to 16 hops and stops on a cycle, e.g. "#all" with
        // all="minecraft:block/stone" gives "block/stone".
        while (ref.startsWith("#") && seen.size() < 16 && seen.add(ref)) {
            ref = definitions.getOrDefault(ref.substring(1), "");
        }
        return key(ref);
    }

    private static String key(String name) {
        // Only the minecraft namespace is stripped, and other namespaces stay as written.
        return name.startsWith("minecraft:") ? name.substring(10) : name;
    }

    /**
     * Undoes y quarter turns, then x, with negative degrees wrapped by floorMod. E.g. ry=90 turns
     * (1,0,0) into (0,0,-1): the model's north side faces east.
     */
    private static double[] unrotate(double x, double y, double z, int rx, int ry) {
        for (int i = 0; i < Math.floorMod(ry / 90, 4); i++) {
            double old = x;
            x = z;
            z = -old;
        }
        for (int i = 0; i < Math.floorMod(rx / 90, 4); i++) {
            double old = y;
            y = -z;
            z = old;
        }
        return new double[]{x, y, z};
    }
}
