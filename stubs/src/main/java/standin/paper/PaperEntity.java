/*
 * Stand-in server: an entity of a world, with its location and a bounding box sized by its type;
 * Mob is a living one, Cart a vehicle (minecart).
 */
package standin.paper;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.util.BoundingBox;

public abstract class PaperEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    protected volatile Location location;

    PaperEntity(EntityType type, Location at, UUID id) {
        this.type = type;
        this.location = at.clone();
        this.id = id;
    }

    double height() { return type.height; }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always returns true and moves the entity at once with no event, unlike a real server, where
     * a teleport can fail and fires PlayerTeleportEvent for a player.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }

    @Override public BoundingBox getBoundingBox() {
        Location at = location;
        double half = type.width / 2;
        return new BoundingBox(at.getX() - half, at.getY(), at.getZ() - half, at.getX() + half, at.getY() + height(), at.getZ() + half);
    }

    @Override public String toString() { return type + " " + id; }

    static class Mob extends PaperEntity implements LivingEntity {
        private volatile boolean invisible;

        Mob(EntityType type, Location at) { this(type, at, UUID.randomUUID()); }
        Mob(EntityType type, Location at, UUID id) { super(type, at, id); }

        double eyeHeight() { return height() * 0.85; }

        @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }
        @Override public boolean isInvisible() { return invisible; }
        public void setInvisible(boolean on) { invisible = on; }
    }

    static final class Cart extends PaperEntity implements Vehicle {
        Cart(EntityType type, Location at) { super(type, at, UUID.randomUUID()); }
    }
}
