/*
 * Stand-in for the Paper API: org.bukkit.Particle, the particles the plug-in shows.
 */
package org.bukkit;

public enum Particle { FLASH }
