/*
 * Stand-in for the Paper API: org.bukkit.event.inventory.ClickType.
 */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DROP, CONTROL_DROP;

    /**
     * CONTROL_DROP is not a shift click in this stub, unlike Paper, which counts it as one.
     */
    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
