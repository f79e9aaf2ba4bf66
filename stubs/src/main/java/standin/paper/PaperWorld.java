/*
 * Stand-in server: a world. Flat default terrain (bedrock at y=-64, stone up to 59, dirt 60-62,
 * grass_block at 63, air above) under a sparse map of changed blocks; sky light from open columns,
 * block light from glowing blocks; block ray tracing as a voxel walk; mobs and the online players.
 */
package standin.paper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.Log;

public final class PaperWorld implements World {
    static final int MIN_Y = -64, MAX_Y = 319, VIEW_CHUNKS = 10;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    private final Map<Long, Integer> skyCache = new ConcurrentHashMap<>();
    final List<Entity> mobs = new CopyOnWriteArrayList<>();
    private volatile int topChanged = 63;
    private volatile long time = 1000;

    PaperWorld(String name, Environment environment) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.environment = environment;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y - MIN_Y & 0xFFF);
    }

    Material type(int x, int y, int z) {
        if (y < MIN_Y || y > topChanged) return Material.AIR;
        Material set = changed.get(key(x, y, z));
        if (set != null) return set;
        return y == MIN_Y ? Material.BEDROCK : y <= 59 ? Material.STONE : y <= 62 ? Material.DIRT
                : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    void set(int x, int y, int z, Material type) {
        if (y < MIN_Y || y > MAX_Y) return;
        changed.put(key(x, y, z), type);
        if (y > topChanged) topChanged = y;
        skyCache.clear();
    }

    /** Light given off by a block of this type (0 for most). */
    static int emission(Material type) {
        return switch (type) {
            case GLOWSTONE, LAVA -> 15;
            case TORCH -> 14;
            default -> 0;
        };
    }

    /** Blocks that nothing collides with (the ray passes them when told to ignore passable blocks). */
    static boolean passable(Material type) {
        return !type.isBlock() || type == Material.AIR || type == Material.TORCH || type == Material.WATER || type == Material.LAVA
                || type == Material.POPPY;
    }

    /** Full blocks that let no light through. */
    static boolean opaque(Material type) {
        return !passable(type) && !type.name().contains("GLASS") && type != Material.BARRIER && type != Material.PLAYER_HEAD;
    }

    private boolean opaque(int x, int y, int z) { return opaque(type(x, y, z)); }

    private boolean openSky(int x, int y, int z) {
        for (int up = y + 1; up <= topChanged; up++) if (opaque(x, up, z)) return false;
        return true;
    }

    /** 15 under open sky, else 15 minus the steps through non-opaque blocks to the nearest open column. */
    int skyLight(int x, int y, int z) {
        if (environment != Environment.NORMAL || opaque(x, y, z)) return 0;
        return skyCache.computeIfAbsent(key(x, y, z), k -> {
            Map<Long, Integer> steps = new HashMap<>();
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            queue.add(new int[] {x, y, z, 0});
            steps.put(k, 0);
            while (!queue.isEmpty()) {
                int[] at = queue.poll();
                if (openSky(at[0], at[1], at[2])) return 15 - at[3];
                if (at[3] >= 14) continue;
                for (BlockFace f : BlockFace.values()) {
                    int nx = at[0] + f.getModX(), ny = at[1] + f.getModY(), nz = at[2] + f.getModZ();
                    if (ny < MIN_Y || ny > MAX_Y || opaque(nx, ny, nz) || steps.putIfAbsent(key(nx, ny, nz), at[3] + 1) != null) continue;
                    queue.add(new int[] {nx, ny, nz, at[3] + 1});
                }
            }
            return 0;
        });
    }

    /** The strongest glowing block within reach, less one per block of distance. */
    int blockLight(int x, int y, int z) {
        if (opaque(x, y, z)) return 0;
        int best = 0;
        for (Map.Entry<Long, Material> e : changed.entrySet()) {
            int level = emission(e.getValue());
            if (level <= best) continue;
            long k = e.getKey();
            int ex = (int) (k >> 38), ez = (int) (k << 26 >> 38), ey = (int) (k & 0xFFF) + MIN_Y;
            // Distance is counted straight through walls with no check on the blocks between, so a
            // torch behind stone still lights this side; in the game block light spreads only
            // through non-opaque blocks.
            best = Math.max(best, level - Math.abs(ex - x) - Math.abs(ey - y) - Math.abs(ez - z));
        }
        return best;
    }

    /** How much the sky light is dimmed at this time of day (0 at noon, 11 at midnight), as in the game. */
    int skyDarkening() {
        double d = (time / 24000.0 - 0.25) - Math.floor(time / 24000.0 - 0.25);
        double angle = (d * 2 + (0.5 - Math.cos(d * Math.PI) / 2)) / 3;
        double f = 0.5 + 2 * Math.clamp(Math.cos(angle * Math.PI * 2), -0.25, 0.25);
        return (int) ((1 - f) * 11);
    }

    void tick() { time++; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getTime() { return time % 24000; }
    public void setTime(long t) { time += Math.floorMod(t - time, 24000); }
    @Override public PaperBlock getBlockAt(int x, int y, int z) { return new PaperBlock(this, x, y, z); }

    /** Loaded within VIEW_CHUNKS chunks of spawn or of a player in this world. */
    @Override public boolean isChunkLoaded(int cx, int cz) {
        if (Math.max(Math.abs(cx), Math.abs(cz)) <= VIEW_CHUNKS) return true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location at = p.getLocation();
            if (at.getWorld() == this && Math.max(Math.abs((at.getBlockX() >> 4) - cx), Math.abs((at.getBlockZ() >> 4) - cz)) <= VIEW_CHUNKS) return true;
        }
        return false;
    }

    private boolean stops(Material type, FluidCollisionMode fluids, boolean ignorePassable) {
        if (type == Material.WATER || type == Material.LAVA) return fluids != FluidCollisionMode.NEVER;
        return type != Material.AIR && !(ignorePassable && passable(type));
    }

    /** Walks the ray block by block (every block a full cube) to the first block that stops it. */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                                   FluidCollisionMode fluids, boolean ignorePassable) {
        // A zero direction gives null here, whereas CraftWorld throws IllegalArgumentException for
        // it; CraftWorld also rejects a start location in another world, which this stub does not
        // check.
        if (direction.lengthSquared() == 0) return null;
        Vector d = direction.clone().normalize();
        double ox = start.getX(), oy = start.getY(), oz = start.getZ();
        double[] o = {ox, oy, oz}, dir = {d.getX(), d.getY(), d.getZ()}, next = new double[3], delta = new double[3];
        int[] at = {(int) Math.floor(ox), (int) Math.floor(oy), (int) Math.floor(oz)}, step = new int[3];
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        for (int i = 0; i < 3; i++) {
            step[i] = dir[i] > 0 ? 1 : dir[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? at[i] + 1 - o[i] : o[i] - at[i]) * delta[i];
        }
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            if (stops(type(at[0], at[1], at[2]), fluids, ignorePassable)) {
                return new RayTraceResult(new Vector(ox + dir[0] * t, oy + dir[1] * t, oz + dir[2] * t),
                        getBlockAt(at[0], at[1], at[2]), face);
            }
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            at[i] += step[i];
            t = next[i];
            next[i] += delta[i];
            face = faces[i][step[i] > 0 ? 0 : 1];
            if (at[1] < MIN_Y && step[1] <= 0 || at[1] > topChanged && step[1] >= 0) break;
        }
        return null;
    }

    private List<Entity> entities() {
        List<Entity> all = new ArrayList<>(mobs);
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) all.add(p);
        return all;
    }

    @Override public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        BoundingBox box = new BoundingBox(at.getX() - x, at.getY() - y, at.getZ() - z, at.getX() + x, at.getY() + y, at.getZ() + z);
        return entities().stream().filter(e -> e.getBoundingBox().overlaps(box)).toList();
    }

    public Entity spawnEntity(Location at, EntityType type) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        PaperEntity entity = type.isAlive() ? new PaperEntity.Mob(type, at) : new PaperEntity.Cart(type, at);
        mobs.add(entity);
        return entity;
    }

    /** Heard by the players in this world within 16 blocks (more for louder sounds). */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {
        double reach = 16 * Math.max(1, volume);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this && p.getLocation().distance(at) <= reach) Log.line("[sound " + p.getName() + "] " + sound);
        }
    }

    @Override public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        spawnParticle(particle, at, count, dx, dy, dz, extra, null);
    }

    @Override public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data) {
        // In Minecraft 1.21.4 none of the particles the stand-in knows (FLASH) takes data.
        if (data != null) throw new IllegalArgumentException("data (" + data.getClass() + ") should be class java.lang.Void");
        Log.line(String.format(java.util.Locale.ROOT, "[particle %s] %s %.2f %.2f %.2f", name, particle, at.getX(), at.getY(), at.getZ()));
    }
}
