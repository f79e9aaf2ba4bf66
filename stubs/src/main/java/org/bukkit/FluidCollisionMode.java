/*
 * Stand-in for the Paper API: org.bukkit.FluidCollisionMode, which fluids a ray trace stops at.
 */
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY }
