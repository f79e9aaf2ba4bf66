/*
 * Stand-in for the Paper API: org.bukkit.entity.LivingEntity.
 */
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    boolean isInvisible();
}
