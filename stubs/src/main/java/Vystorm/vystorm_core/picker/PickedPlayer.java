/*
 * Stand-in for the Vystorm Core API: a player chosen in a player picker.
 */
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {}
