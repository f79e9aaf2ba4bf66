/*
 * Stand-in for the Paper API: org.bukkit.entity.EntityType, with each type's bounding box size.
 */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ZOMBIE(0.6, 1.95), SKELETON(0.6, 1.99), CREEPER(0.6, 1.7), PIG(0.9, 0.9),
    COW(0.9, 1.4), SHEEP(0.9, 1.3), CHICKEN(0.4, 0.7), HORSE(1.4, 1.6), WOLF(0.6, 0.85),
    VILLAGER(0.6, 1.95), MINECART(0.98, 0.7);

    /** Width and height of the bounding box in blocks (stand-in data). */
    public final double width, height;

    EntityType(double width, double height) { this.width = width; this.height = height; }

    public boolean isAlive() { return this != MINECART; }
}
