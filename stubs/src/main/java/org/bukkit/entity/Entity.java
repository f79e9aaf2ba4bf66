/*
 * Stand-in for the Paper API: org.bukkit.entity.Entity (standin.paper.PaperEntity).
 */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

/**
 * Unlike Paper's Entity, this one does not extend CommandSender.
 */
public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
}
