/*
 * Stand-in server: a player profile (org.bukkit.profile.PlayerProfile). The stand-in's account
 * service gives every name a skin at https://textures.minecraft.net/texture/<SHA-256 of the name>.
 */
package standin.paper.items;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class PaperProfile implements PlayerProfile, PlayerTextures {
    private final UUID id;
    private final String name;
    private final URL skin;

    /** A profile without textures, as Server.createPlayerProfile gives it. */
    public PaperProfile(UUID id, String name) { this(id, name, null); }

    public PaperProfile(UUID id, String name, URL skin) {
        this.id = id;
        this.name = name;
        this.skin = skin;
    }

    /** The skin URL the account service gives a name. */
    public static URL skinOf(String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return URI.create("https://textures.minecraft.net/texture/" + HexFormat.of().formatHex(hash)).toURL();
        } catch (NoSuchAlgorithmException | MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public PlayerTextures getTextures() { return this; }
    public URL getSkin() { return skin; }
    public SkinModel getSkinModel() { return SkinModel.CLASSIC; }

    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.supplyAsync(() -> new PaperProfile(id, name, skinOf(name)));
    }
}
