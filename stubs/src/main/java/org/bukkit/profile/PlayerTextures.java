/*
 * Stand-in for the Paper API: org.bukkit.profile.PlayerTextures, a profile's skin.
 */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    enum SkinModel { CLASSIC, SLIM }

    /** The skin's URL on textures.minecraft.net, or null for none. */
    URL getSkin();
    SkinModel getSkinModel();
}
