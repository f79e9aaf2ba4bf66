/*
 * Stand-in for the Paper API: org.bukkit.World (standin.paper.PaperWorld).
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    /**
     * Paper's Environment also has CUSTOM; this stub has only these three values.
     */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    long getTime();
    Block getBlockAt(int x, int y, int z);
    boolean isChunkLoaded(int x, int z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluids, boolean ignorePassableBlocks);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);
    void playSound(Location at, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra, T data);
}
