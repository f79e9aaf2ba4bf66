/*
 * Renders a first-person picture of the world into a row-major array of palette indexes, one ray
 * per pixel at NORMAL quality and several at higher ones. The constructor fixes the camera, the
 * lighting mode and a capped list of entity targets. Each call to step moves a row/column cursor
 * forward through develop, which either paints the frame border or gets a colour from trace, or
 * from fine when supersampling. trace walks blocks with Bukkit ray tracing, lets nearer entity
 * boxes or skinned figures take the pixel, and records a surface key that fine compares between
 * samples. When the cursor passes the last row, the whole array goes to the done callback.
 */
package at.pelnolin.vystormsnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Renders a photograph in slices: every call to {@link #step} traces a bounded
 * number of pixels and returns. Once the last pixel is done the image is handed
 * to the callback.
 */
final class PhotoJob {

    /**
     * Colour per entity type name, read by entityColor; keys are upper case so they compare
     * directly with EntityType.name() after upper-casing.
     */
    private static final Map<String, Integer> ENTITY_COLORS = Map.ofEntries(
            Map.entry("ZOMBIE", 0x4E7A36), Map.entry("HUSK", 0x9C8A5A),
            Map.entry("DROWNED", 0x3E8A7E), Map.entry("SKELETON", 0xC9C9C9),
            Map.entry("STRAY", 0xA9BDC0), Map.entry("CREEPER", 0x55B04A),
            Map.entry("SPIDER", 0x3A3030), Map.entry("ENDERMAN", 0x161616),
            Map.entry("PIG", 0xF0A5A2), Map.entry("COW", 0x4A3324),
            Map.entry("MOOSHROOM", 0xA12A22), Map.entry("SHEEP", 0xE6E6E6),
            Map.entry("CHICKEN", 0xF2F2F2), Map.entry("HORSE", 0x8B5A2B),
            Map.entry("DONKEY", 0x7A6A5A), Map.entry("MULE", 0x5A3A22),
            Map.entry("CAMEL", 0xC9A060), Map.entry("LLAMA", 0xD8C8A8),
            Map.entry("WOLF", 0xD8D0C8), Map.entry("CAT", 0xC08040),
            Map.entry("FOX", 0xD8742A), Map.entry("VILLAGER", 0x9C6B4A),
            Map.entry("WANDERING_TRADER", 0x3A5A9A), Map.entry("IRON_GOLEM", 0xC8C0B8),
            Map.entry("SLIME", 0x70C060), Map.entry("BEE", 0xE8C030),
            Map.entry("AXOLOTL", 0xF0A0C0), Map.entry("PLAYER", 0x3A63A8),
            Map.entry("ARMOR_STAND", 0x9A7A50), Map.entry("BOAT", 0x9A7A50),
            Map.entry("MINECART", 0x7A7A7A), Map.entry("GHAST", 0xF0F0F0),
            Map.entry("BLAZE", 0xE8A020), Map.entry("WITCH", 0x4A2A5A),
            Map.entry("PILLAGER", 0x5A5A5A), Map.entry("PANDA", 0xEEEEEE));

    /**
     * An entity the rays can hit: its bounding box drawn as a flat-coloured box,
     * or a skinned figure for players whose skin is known.
     */
    private record Target(BoundingBox box, int color, PlayerFigure figure) {}

    /** Largest channel spread at which two corner samples count as one colour. */
    static final int AGREE = 20;

    /** Trace key of a ray that hit nothing. */
    static final long SKY = -1L << 63;

    /**
     * Taken from the eye at construction; every block and entity lookup uses it, so the job stays
     * in this world even if the photographer later moves.
     */
    private final World world;
    /**
     * Every ray starts here, and all depths used for ordering, fog and flash are measured from
     * this point.
     */
    private final Vector origin;
    private final double maxDistance;
    /**
     * Computed once from the world time, so a job that spans many ticks keeps the lighting of the
     * moment it started.
     */
    private final double daylight;
    /**
     * The nether and end flags pick fixed background colours and a fixed 0.6 light factor in place
     * of daylight.
     */
    private final boolean nether;
    private final boolean end;
    /**
     * Holds at most 64 entries; an entry's index also serves as its trace key, -1 - i.
     */
    private final List<Target> targets = new ArrayList<>();
    /**
     * Width and height are 128 pixels per tile.
     */
    private final int width;
    private final int height;
    private final double flashRange;
    /**
     * Palette indexes stored at y * width + x, filled in cursor order by step and passed whole to
     * done.
     */
    private final byte[] pixels;
    private final Consumer<byte[]> done;
    private final Style style;
    private final Style.Frame frame;
    private final BlockTextures textures;
    private final Quality quality;
    private final Optics.Camera camera;
    /**
     * Cursor of the next pixel to develop; row == height means the image is finished.
     */
    private int row;
    private int column;
    /** Only present above NORMAL. */
    private Dither dither;
    /** Set by every {@link #trace} call. {@link #SKY} means "nothing in front". */
    private long lastKey;

    // Counters for diagnosing a single job afterwards.
    private long rays;
    /**
     * Time spent inside step loops, summed over calls; it is added in a finally block, so a call
     * that throws still counts.
     */
    private long nanos;
    private long deliverNanos;
    private int steps;
    private final long started = System.nanoTime();

    /**
     * Defaults to plain colour, no frame, no textures and no skins.
     */
    PhotoJob(Location eye, Entity photographer, double fov, double maxDistance,
             int tilesX, int tilesY, double flashRange,
             Consumer<byte[]> done) {
        this(eye, photographer, fov, maxDistance, tilesX, tilesY, flashRange,
                Style.COLOR, Style.Frame.NONE, done);
    }

    PhotoJob(Location eye, Entity photographer, double fov, double maxDistance,
             int tilesX, int tilesY, double flashRange, Style style, Style.Frame frame,
             Consumer<byte[]> done) {
        this(eye, photographer, fov, maxDistance, tilesX, tilesY, flashRange, style, frame,
                BlockTextures.EMPTY, null, done);
    }

    /**
     * One plain map at the default field of view (70) and view distance (96), with no flash and no
     * skins.
     */
    static PhotoJob lite(Location eye, Player photographer, BlockTextures textures, Consumer<byte[]> done) {
        return new PhotoJob(eye, photographer, 70, 96, 1, 1, 0, Style.COLOR, Style.Frame.NONE,
                textures, null, done);
    }

    PhotoJob(Location eye, Entity photographer, double fov, double maxDistance,
             int tilesX, int tilesY, double flashRange, Style style, Style.Frame frame,
             BlockTextures textures, SkinCache skins,
             Consumer<byte[]> done) {
        // The photographer becomes the viewer only when it is a Player; any other entity leaves
        // viewer null, which turns off visibility filtering.
        this(eye, photographer, photographer instanceof Player p ? p : null, fov,
                maxDistance, tilesX, tilesY, flashRange, style, frame, textures, skins, done);
    }

    PhotoJob(Location eye, Entity photographer, Player viewer, double fov, double maxDistance,
             int tilesX, int tilesY, double flashRange, Style style, Style.Frame frame,
             BlockTextures textures, SkinCache skins,
             Consumer<byte[]> done) {
        // Defaults to NORMAL quality, which means one sample per pixel and no dither.
        this(eye, photographer, viewer, fov, maxDistance, tilesX, tilesY, flashRange,
                style, frame, textures, skins, Quality.NORMAL, done);
    }

    PhotoJob(Location eye, Entity photographer, Player viewer, double fov, double maxDistance,
             int tilesX, int tilesY, double flashRange, Style style, Style.Frame frame,
             BlockTextures textures, SkinCache skins, Quality quality,
             Consumer<byte[]> done) {
        this.textures = textures;
        this.style = style;
        this.frame = frame;
        // A null quality falls back to NORMAL, and that also decides below that no dither is
        // created.
        this.quality = quality == null ? Quality.NORMAL : quality;
        // For example, 2 by 1 tiles give a 256 by 128 image and a 32768-byte pixel array.
        this.width = tilesX * 128;
        this.height = tilesY * 128;
        this.flashRange = flashRange;
        this.pixels = new byte[width * height];
        this.world = eye.getWorld();
        this.origin = eye.toVector();
        // The camera needs the image size to turn pixel coordinates into ray directions.
        this.camera = new Optics.Camera(eye.getYaw(), eye.getPitch(), fov, width, height);
        this.maxDistance = maxDistance;
        this.daylight = Optics.daylight(world.getTime());
        this.nether = world.getEnvironment() == World.Environment.NETHER;
        this.end = world.getEnvironment() == World.Environment.THE_END;
        this.done = done;

        // Only mobs and vehicles. Items, arrows and particles are not what a
        // photograph is of, and every one of them is another box on the screen.
        List<Entity> candidates = new ArrayList<>();
        // The search box reaches maxDistance in every direction, but entity hits beyond
        // maxDistance are dropped later because trace starts best at maxDistance.
        for (Entity entity : world.getNearbyEntities(eye, maxDistance, maxDistance, maxDistance)) {
            // Keeps living entities and vehicles other than the photographer, drops invisible
            // living ones, and keeps the viewer itself even without a canSee check.
            if (!entity.equals(photographer)
                    && (entity instanceof LivingEntity || entity instanceof Vehicle)
                    && !(entity instanceof LivingEntity living && living.isInvisible())
                    // Entities hidden from the viewer stay out of the picture.
                    && (viewer == null || entity.equals(viewer) || viewer.canSee(entity))) {
                candidates.add(entity);
            }
        }

        // Above the cap, entities in frame come first, then the nearest ones.
        if (candidates.size() > 64) {
            // Sorting happens only above the cap. At or below it every candidate fits, and order
            // does not matter there because trace keeps the nearest hit whatever the order.
            candidates.sort(Comparator
                    .<Entity>comparingInt(e -> camera.inFrame(
                            e.getBoundingBox().getCenter().subtract(origin)) ? 0 : 1)
                    .thenComparingDouble(e -> e.getBoundingBox().getCenter().distanceSquared(origin)));
        }

        for (Entity entity : candidates) {
            PlayerFigure figure = null;
            if (skins != null && entity instanceof Player player) {
                // Asks for the skin and uses it if it is already cached.
                skins.request(player);
                // Only a skin that get returns right now is used; otherwise this player is drawn
                // as a flat-coloured box in this photograph.
                PlayerFigure.Skin skin = skins.get(player.getUniqueId());
                if (skin != null) {
                    // The figure is placed at the player's feet position and yaw and scaled to the
                    // bounding box height.
                    figure = new PlayerFigure(skin, player.getLocation().toVector(),
                            player.getLocation().getYaw(), player.getBoundingBox().getHeight());
                }
            }
            targets.add(new Target(entity.getBoundingBox(),
                    entityColor(entity.getType().name()), figure));
            // Applies the 64-target cap to the list, which is sorted when it is longer.
            if (targets.size() >= 64) {
                break;
            }
        }
        if (this.quality != Quality.NORMAL) {
            // Created only for qualities above NORMAL; withoutDithering can still drop it
            // afterwards.
            this.dither = new Dither(width);
        }
    }

    /**
     * Colour for an entity type name. Names that are not known exactly take the
     * colour of the earliest known name they contain, else a fallback grey-brown.
     */
    static int entityColor(String type) {
        // An exact match on the upper-cased name wins outright.
        Integer exact = ENTITY_COLORS.get(type.toUpperCase(Locale.ROOT));
        if (exact != null) {
            return exact;
        }
        // Modded mobs rarely match exactly, but "WILD_ZOMBIE" and "FROST_WOLF"
        // contain something we recognise, and that is usually close enough here.
        String upper = type.toUpperCase(Locale.ROOT);
        // Tracks the earliest index at which any known name occurs. For example, "ZOMBIE_HORSE"
        // contains ZOMBIE at 0 and HORSE at 7, so it gets the ZOMBIE colour. Because the
        // comparison is strict, names found at the same index are decided by map iteration order.
        int bestAt = Integer.MAX_VALUE;
        // Returned unchanged when no known name is contained.
        int color = 0x8A7A6A;
        for (var known : ENTITY_COLORS.entrySet()) {
            int at = upper.indexOf(known.getKey());
            if (at >= 0 && at < bestAt) {
                bestAt = at;
                color = known.getValue();
            }
        }
        return color;
    }

    /** Turns off dithering for this job. */
    PhotoJob withoutDithering() {
        // Affects only pixels developed after the call, so call it before the first step to get an
        // image with no dithering at all.
        this.dither = null;
        return this;
    }

    /**
     * The first report is allowed five seconds after construction.
     */
    private long nextProgress = started + 5_000_000_000L;

    /**
     * Percent of pixels done, at most once every five seconds; -1 in between.
     */
    int progress(long now) {
        if (now < nextProgress) {
            return -1;
        }
        nextProgress = now + 5_000_000_000L;
        // Worked through: width 256, row 64, column 0 and 65536 pixels give 100 * 16384 / 65536 =
        // 25.
        return (int) (100L * (row * width + column) / pixels.length);
    }

    Quality quality() { return quality; }

    int width() { return width; }

    int height() { return height; }

    long rays() {
        return rays;
    }

    long nanos() {
        return nanos;
    }

    /** Time the last hand-off of the finished pixels to the callback took. */
    long deliverNanos() {
        return deliverNanos;
    }

    int steps() {
        return steps;
    }

    long started() {
        return started;
    }

    /** Theme colour for the part of the view with nothing in it. */
    private int background(double dy) {
        // Nether and end use fixed colours; elsewhere the colour depends on the ray's vertical
        // component and daylight.
        if (nether) {
            return 0x3A0E0E;
        }
        if (end) {
            return 0x14101E;
        }
        return Optics.sky(dy, daylight);
    }

    private static Optics.Face face(BlockFace face) {
        // A hit with no face is shaded as a top face.
        if (face == null) {
            return Optics.Face.UP;
        }
        return switch (face) {
            case UP -> Optics.Face.UP;
            case DOWN -> Optics.Face.DOWN;
            // North and south share one shade; east, west and any other face fall to EAST_WEST.
            case NORTH, SOUTH -> Optics.Face.NORTH_SOUTH;
            default -> Optics.Face.EAST_WEST;
        };
    }

    /**
     * Traces up to {@code rows} rows worth of pixels. Returns true once every
     * pixel is done and the image has been handed to the callback.
     */
    boolean step(int rows, Palette palette) {
        // Converts rows into a pixel budget, widened to long before multiplying, with a deadline
        // that never passes.
        return step(Long.MAX_VALUE, (long) rows * width, palette);
    }

    /**
     * Traces pixels until {@code budget} of them are done or the deadline has
     * passed. Returns true once every pixel is done and the image has been
     * handed to the callback.
     */
    boolean step(long deadlineNanos, long budget, Palette palette) {
        final long begin = System.nanoTime();
        steps++;
        long count = 0;
        try {
        // The budget counts pixels, not rows, so a slice can stop mid-row and the next call
        // resumes at the saved column.
        while (row < height && count < budget) {
            develop(column, row, palette);
            count++;
            if (++column == width) {
                column = 0;
                row++;
                // Told about each finished row before the first pixel of the next one is
                // developed.
                if (dither != null) {
                    dither.nextRow();
                }
            }
            // Single-sample pixels are cheap, so at NORMAL the clock is read
            // only every eighth pixel.
            if ((quality != Quality.NORMAL || (count & 7) == 0)
                    && System.nanoTime() >= deadlineNanos) {
                break;
            }
        }
        } finally {
            this.nanos += System.nanoTime() - begin;
        }
        // While pixels remain, the callback is not run.
        if (row < height) {
            return false;
        }
        final long handing = System.nanoTime();
        try {
            // deliverNanos is recorded even if the callback throws; the exception still reaches
            // the caller of step.
            this.done.accept(this.pixels);
        } finally {
            this.deliverNanos = System.nanoTime() - handing;
        }
        return true;
    }

    long developed() {
        // Pixels done so far, computed in long so large images do not overflow.
        return (long) row * width + column;
    }

    private void develop(int x, int y, Palette palette) {
        int index = y * width + x;
        // Frame pixels take the frame colour with no tracing and no style.
        if (frame.covers(x, y, width, height)) {
            // The dither still has to know about the skipped column.
            if (dither != null) {
                dither.skip(x);
            }
            pixels[index] = palette.match(frame.color);
            return;
        }
        if (quality == Quality.NORMAL) {
            // One centred sample per pixel.
            this.pixels[index] = palette.match(
                    style.apply(trace(x + 0.5, y + 0.5, 0.0), x, y, width, height));
            return;
        }
        // The style is applied to the averaged colour, and dithering, when enabled, happens after
        // it.
        int rgb = style.apply(fine(x, y), x, y, width, height);
        pixels[index] = dither != null ? dither.pixel(x, rgb, palette) : palette.match(rgb);
    }

    private int fine(int x, int y) {
        // n samples per axis. The first two traces sit on opposite diagonal corners: n = 2 gives
        // offsets 0.25 and 0.75, n = 4 gives 0.125 and 0.875.
        int n = quality.samples;
        double first = 0.5 / n;
        double last = (n - 0.5) / n;
        int a = trace(x + first, y + first, 1.0);
        // Saved because the second trace overwrites lastKey.
        long aKey = lastKey;
        int b = trace(x + last, y + last, 1.0);

        // Room for every sample of the pixel.
        int[] colours = new int[n * n];
        colours[0] = a;
        colours[1] = b;
        // Two opposite corners on the same surface with close colours stand
        // for the whole pixel.
        if (lastKey == aKey && spread(colours, 2) <= AGREE) {
            return Light.average(colours, 2);
        }
        // Slots 0 and 1 already hold the corner samples.
        int k = 2;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // Skips (0,0) and (n-1,n-1), which were traced above; for n = 2 the loop adds
                // (1,0) and (0,1), so k ends at 4 = n * n.
                if ((i == j && (i == 0 || i == n - 1))) {
                    continue;
                }
                // The grid samples use footprint 1/n, their spacing in pixels; the two corner
                // samples used 1.0.
                colours[k++] = trace(x + (i + 0.5) / n, y + (j + 0.5) / n, 1.0 / n);
            }
        }
        return Light.average(colours, k);
    }

    /** Largest per-channel range in an 0xRRGGBB set. */
    static int spread(int[] colours, int count) {
        // Worked through: 0x102030 and 0x183040 differ by 0x10 in blue, 0x10 in green and 0x08 in
        // red, so the spread is 16, which is within AGREE.
        int max = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int lo = 0xFF;
            int hi = 0;
            for (int i = 0; i < count; i++) {
                int v = colours[i] >> shift & 0xFF;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            max = Math.max(max, hi - lo);
        }
        return max;
    }

    /**
     * Traces one ray through the given point of the image.
     *
     * @param footprint spacing between samples, in pixels; 0 for a single
     *        centred sample, which samples textures with no footprint
     */
    private int trace(double px, double py, double footprint) {
        // Counts every trace, including the corner samples that end up used alone.
        rays++;
        double[] d = this.camera.ray(px, py);
        Vector direction = new Vector(d[0], d[1], d[2]);
        // The background colour serves both as the colour for a miss and as the fog target in
        // shade.
        final int fog = background(d[1]);
        // Starting at maxDistance makes both the block passes and the entity checks ignore
        // anything farther away.
        double best = maxDistance;
        // -1 marks no hit; the key starts at SKY.
        int color = -1;
        long key = SKY;

        // Blocks without a map colour are passed through, up to six times.
        Vector start = origin.clone();
        double travelled = 0;
        for (int pass = 0; pass < 6 && travelled < maxDistance; pass++) {
            // Only fluid source blocks stop the ray, and passable blocks are not ignored.
            RayTraceResult hit = world.rayTraceBlocks(start.toLocation(world), direction,
                    maxDistance - travelled, FluidCollisionMode.SOURCE_ONLY, false);
            if (hit == null || hit.getHitBlock() == null) {
                break;
            }
            Block block = hit.getHitBlock();
            Vector position = hit.getHitPosition();
            // Measured from the eye rather than from start, so later passes still give the true
            // depth.
            double distance = position.distance(origin);

            BlockData data = block.getBlockData();
            Color base = data.getMapColor();
            int rgb = base == null ? 0 : base.asRGB();
            // A block with no map colour, or a zero one, is passed through.
            if (rgb == 0) {
                // Nothing to draw here. Step past it and carry on.
                travelled = distance + 0.05;
                // Restarts 0.05 past the hit point along the ray.
                start = position.clone().add(direction.clone().multiply(0.05));
                // Make sure we actually advance through this block.
                while (start.getBlockX() == block.getX()
                        && start.getBlockY() == block.getY()
                        && start.getBlockZ() == block.getZ()
                        && travelled < maxDistance) {
                    travelled += 0.1;
                    start.add(direction.clone().multiply(0.1));
                }
                continue;
            }
            BlockFace hitFace = hit.getHitBlockFace();
            // Light is read from the neighbour on the hit face, the space the ray came through;
            // with no face, the block itself is used.
            Block air = hitFace == null ? block : block.getRelative(hitFace);
            // The pixel's size at this depth, scaled by the sample footprint; a footprint of 0
            // passes 0 to sample.
            double foot = footprint > 0
                    ? camera.pixelWidth(distance) * footprint : 0;
            // Hit coordinates are made local to the block by subtracting its corner.
            rgb = textures.sample(data, hitFace,
                    position.getX() - block.getX(), position.getY() - block.getY(),
                    position.getZ() - block.getZ(), rgb, foot);
            double light = Optics.light(air.getLightFromSky(),
                    air.getLightFromBlocks(), (nether || end) ? 0.6 : daylight);
            light = Optics.flash(light, distance, flashRange);
            color = Optics.shade(rgb, face(hitFace), light, distance, maxDistance, fog);
            best = distance;
            // The material hash fills the high bits and the face ordinal the low eight, with 7
            // when there is no face, so two samples agree only on the same material and face.
            key = ((long) data.getMaterial().hashCode() << 8)
                    | (hitFace == null ? 7 : hitFace.ordinal());
            break;
        }

        // Entities in front of the block hit take the pixel.
        for (int i = 0; i < targets.size(); i++) {
            Target target = targets.get(i);
            if (target.figure() != null) {
                // A figure is searched only up to the current best depth.
                PlayerFigure.Hit hit = target.figure().hit(origin, direction, best);
                if (hit != null && hit.distance() < best) {
                    best = hit.distance();
                    // Lit at least as by half daylight, so people stay visible at night.
                    color = Optics.shade(hit.color(), face(hit.face()),
                            Optics.flash(Optics.light(15, 0, Math.max(daylight, 0.5)), best, flashRange),
                            best, maxDistance, fog);
                    // Target i gets key -1 - i, so target 0 is -1 and target 1 is -2.
                    key = -1 - i;
                }
                // A figure target never falls back to its bounding box, even when the figure is
                // missed.
                continue;
            }
            RayTraceResult entity = target.box().rayTrace(origin, direction, best);
            if (entity == null) {
                continue;
            }
            double distance = entity.getHitPosition().distance(origin);
            if (distance >= best) {
                continue;
            }
            best = distance;
            // Lit at least as by half daylight, like the figures.
            color = Optics.shade(target.color(), face(entity.getHitBlockFace()),
                    Optics.light(15, 0, Math.max(daylight, 0.5)), distance, maxDistance, fog);
            key = -1 - i;
        }

        // Read by fine to compare the surfaces of two samples.
        this.lastKey = key;
        // A ray that hit nothing takes the background colour.
        return color < 0 ? fog : color;
    }

}
