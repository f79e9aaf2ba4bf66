/*
 * Stand-in for the Paper API: org.bukkit.event.block.Action, what a player's click was.
 */
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR }
