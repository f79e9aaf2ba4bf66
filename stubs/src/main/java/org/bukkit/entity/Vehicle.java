/*
 * Stand-in for the Paper API: org.bukkit.entity.Vehicle (a minecart here).
 */
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
