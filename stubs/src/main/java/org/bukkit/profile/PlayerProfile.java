/*
 * Stand-in for the Paper API: org.bukkit.profile.PlayerProfile, a player's name, id and textures.
 */
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    String getName();
    UUID getUniqueId();
    PlayerTextures getTextures();

    /** Looks the profile up (name, id and textures) in the background and completes with the result. */
    CompletableFuture<PlayerProfile> update();
}
