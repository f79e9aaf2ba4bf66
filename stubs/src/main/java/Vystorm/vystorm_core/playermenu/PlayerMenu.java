/*
 * Stand-in for the Vystorm Core API: the menu a player opens on another player.
 */
package Vystorm.vystorm_core.playermenu;

public final class PlayerMenu {
    private PlayerMenu() {}

    /** What the player menu does after an entry's click: KEEP leaves the view the click opened. */
    public enum Result { KEEP }
}
