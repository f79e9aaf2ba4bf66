/*
 * Lets players take photos with a crafted spyglass "camera", draws each photo onto a locked map,
 * saves it to disk and hands prints back through a pickup ledger. A left click reserves paper and
 * queues a PhotoJob, and a per-tick worker advances the job at the head of the queue. When a job
 * finishes, deliver creates the map and starts an asynchronous save tracked in saving.
 * finishWrites then settles each finished save into the pickup, and collect gives items to online
 * players. The worker runs only while jobs or saves remain, and disable waits for pending writes
 * before settling them.
 */
package at.pelnolin.vystormsnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

final class LiteMode implements Listener {
    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://plugins.example/vystorm-core/";

    /**
     * One finished photo whose disk write is still in flight; ticket is null for creative shots
     * because no paper was reserved, and saved completes with true on success.
     */
    private record Developing(UUID owner, UUID ticket, int map, CompletableFuture<Boolean> saved) {}

    private final JavaPlugin plugin;
    private final NamespacedKey key;
    private final Palette palette = new Palette();
    private final PhotoStore store;
    private final PhotoPickup pickup;
    /**
     * saving and jobs are read and changed only from event handlers and the synchronous worker
     * task, so they need no locking.
     */
    private final List<Developing> saving = new ArrayList<>();
    private final ArrayDeque<PhotoJob> jobs = new ArrayDeque<>();
    /** The paper ticket of each queued job, null for creative shots. */
    private final Map<PhotoJob, UUID> tickets = new HashMap<>();
    private BukkitTask worker;
    /**
     * Volatile because the asynchronous loader replaces it; photos queued before loading ends keep
     * using EMPTY.
     */
    private volatile BlockTextures textures = BlockTextures.EMPTY;

    LiteMode(JavaPlugin plugin) {
        this.plugin = plugin;
        key = new NamespacedKey(plugin, "camera");
        // Write to a temp file first, then move it into place so a crash never leaves a half-written file.
        PhotoStore.Writer writer = (file, bytes) -> {
            Path tmp = Files.createTempFile(file.getParent(), "snapshot-", ".tmp");
            try {
                Files.write(tmp, bytes);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failed write or move it removes the leftover.
                Files.deleteIfExists(tmp);
            }
        };
        store = new PhotoStore(plugin.getDataFolder().toPath().resolve("photos"), writer);
        // The pickup ledger is serialized to UTF-8 YAML and goes through the same temp-then-move
        // writer.
        pickup = new PhotoPickup(plugin.getDataFolder().toPath().resolve("pickup"), (file, yaml) -> writer.write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8)));
    }

    void enable() {
        plugin.getLogger().info(NOTICE);
        var config = plugin.getConfig();
        if (config.getBoolean("block-textures.enabled", true)) {
            Path pack = plugin.getDataFolder().toPath().resolve(config.getString("rendering.resource-pack", "textures.zip"));
            // The pack is read off the main thread; if the file is missing, textures simply stay
            // EMPTY.
            if (Files.isRegularFile(pack)) Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try { textures = BlockTextures.load(pack); }
                catch (IOException | RuntimeException failure) { plugin.getLogger().log(Level.WARNING, "Could not load camera texture pack " + pack, failure); }
            });
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        var item = new ItemStack(Material.SPYGLASS);
        var meta = item.getItemMeta();
        meta.setDisplayName("Camera");
        // This marker byte, not the display name, is what click checks to recognise a camera.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        var recipe = new ShapedRecipe(key, item);
        recipe.shape("III", "IGI", "IRI");
        recipe.setIngredient('I', Material.IRON_INGOT);
        recipe.setIngredient('G', Material.GLASS_PANE);
        recipe.setIngredient('R', Material.REDSTONE);
        // Removing the key first lets enable run again without clashing with an already registered
        // recipe.
        Bukkit.removeRecipe(key);
        Bukkit.addRecipe(recipe);
        for (Player player : Bukkit.getOnlinePlayers()) player.discoverRecipe(key);
        // Maps that loaded before the listener was registered would never see a
        // MapInitializeEvent, so every saved id is reattached here.
        try { for (int id : store.ids()) attach(Bukkit.getMap(id)); }
        catch (IOException failure) { plugin.getLogger().log(Level.WARNING, "Could not list saved photos", failure); }
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        event.getPlayer().discoverRecipe(key);
        // Joining is when waiting prints and refunded paper are handed over.
        collect(event.getPlayer());
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }

    @EventHandler
    public void click(PlayerInteractEvent event) {
        // Only the main hand is accepted, so a click that fires for both hands takes one photo.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        var item = event.getItem();
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) return;
        Player player = event.getPlayer();
        // Cancelled before the permission check, so the camera item never acts as a normal
        // spyglass click, even when denied.
        event.setCancelled(true);
        if (!player.hasPermission("vystormsnapshot.use")) {
            player.sendMessage("You do not have permission to take photos.");
            return;
        }
        // At most three jobs, including the one in progress, may be queued at once.
        if (jobs.size() >= 3) {
            player.sendMessage("The camera is busy. Try again shortly.");
            return;
        }
        ItemStack paper = new ItemStack(Material.PAPER);
        Location eye = player.getEyeLocation();
        UUID owner = player.getUniqueId();
        UUID ticket = null;
        if (player.getGameMode() != GameMode.CREATIVE) {
            if (!player.getInventory().containsAtLeast(paper, 1)) {
                player.sendMessage("You need one sheet of paper for a photo.");
                return;
            }
            // The reservation is written before the paper is taken, so a storage failure leaves
            // the player's paper untouched; the ticket lets the paper be refunded if the shot
            // fails later.
            try { ticket = pickup.reserve(owner, "PAPER", 1); }
            catch (IOException failure) {
                storageError(player, failure);
                return;
            }
            player.getInventory().removeItem(paper);
        }
        // An effectively final copy is needed to capture the ticket in the lambda.
        UUID reserved = ticket;
        // The eye location and current texture set are fixed at click time, so moving afterwards
        // does not change the shot.
        PhotoJob job = PhotoJob.lite(eye, player, textures, pixels -> deliver(owner, reserved, eye, pixels));
        tickets.put(job, reserved);
        jobs.add(job);
        // Started lazily and runs every tick; work cancels it once idle.
        if (worker == null) worker = Bukkit.getScheduler().runTaskTimer(plugin, this::work, 1L, 1L);
    }

    private void work() {
        finishWrites();
        if (!jobs.isEmpty()) {
            // Each tick advances the current photo within a 5 ms budget.
            try { if (jobs.element().step(System.nanoTime() + 5_000_000L, 1024L, palette)) tickets.remove(jobs.remove()); }
            catch (RuntimeException failure) {
                // A failing job is dropped so it cannot block the queue on every later tick, and
                // its ticket is interrupted so the paper is returned on the next collect.
                pickup.interrupted(tickets.remove(jobs.remove()));
                plugin.getLogger().log(Level.WARNING, "Could not finish a photo", failure);
            }
        }
        // Stops the timer when idle; the next click starts a new one.
        if (jobs.isEmpty() && saving.isEmpty()) {
            worker.cancel();
            worker = null;
        }
    }

    private void deliver(UUID owner, UUID ticket, Location origin, byte[] pixels) {
        MapView map = Bukkit.createMap(origin.getWorld());
        render(map, new PhotoRenderer(pixels));
        // The save runs in the background, storing each palette code as its RGB colour; a failure
        // is logged here and also seen through the returned future.
        var saved = store.saveLater(map.getId(), pixels, code -> Palette.color((byte) code).getRGB(), failure -> plugin.getLogger().log(Level.WARNING, "Could not save photo " + map.getId(), failure));
        saving.add(new Developing(owner, ticket, map.getId(), saved));
    }

    private void finishWrites() {
        Iterator<Developing> it = saving.iterator();
        while (it.hasNext()) {
            Developing shot = it.next();
            // Unfinished saves stay in the list and are checked again on the next tick.
            if (!shot.saved().isDone()) continue;
            it.remove();
            Player player = Bukkit.getPlayer(shot.owner());
            try {
                // A false result is turned into an IOException so it shares the refund path below.
                if (!shot.saved().getNow(false)) throw new IOException("Could not save map " + shot.map());
                pickup.finish(shot.owner(), shot.ticket(), List.of(shot.map()));
            } catch (IOException failure) {
                // Marks the ticket as interrupted so the reserved paper is returned on the next
                // collect.
                pickup.interrupted(shot.ticket());
                storageError(player, failure);
            }
            // An offline owner receives the print when they next join.
            if (player != null) collect(player);
        }
    }

    private void storageError(Player player, IOException failure) {
        plugin.getLogger().log(Level.WARNING, "Could not complete photo delivery", failure);
        if (player != null) player.sendMessage("Photo storage needs attention. Please contact the server staff.");
    }

    private void collect(Player player) {
        try {
            // print is the factory for items; the claim reports refunded paper and anything that
            // did not fit in the inventory.
            var claim = pickup.collect(player, this::print);
            if (claim.film() > 0) player.sendMessage("Returned " + claim.film() + " film from interrupted shots.");
            if (claim.remainingFilm() > 0) player.sendMessage("Make room for " + claim.remainingFilm() + " refunded film and join again to collect.");
            if (claim.waiting() > 0) player.sendMessage(claim.waiting() + " prints waiting. Make room and join again to collect.");
        } catch (IOException failure) {
            storageError(player, failure);
        }
    }

    private ItemStack print(int id) {
        MapView map = Bukkit.getMap(id);
        // An unknown map id yields null instead of an item.
        if (map == null) return null;
        ItemStack photo = new ItemStack(Material.FILLED_MAP);
        var meta = (MapMeta) photo.getItemMeta();
        meta.setMapView(map);
        meta.setDisplayName("Photo");
        photo.setItemMeta(meta);
        return photo;
    }

    @EventHandler
    public void mapLoaded(MapInitializeEvent event) {
        attach(event.getMap());
    }

    private void attach(MapView map) {
        // Only maps with a saved photo file are taken over; all other maps keep their normal
        // renderers.
        if (map == null || !Files.isRegularFile(store.file(map.getId()))) return;
        // Pixels are read lazily, and each stored colour is mapped back to a palette code.
        render(map, new PhotoRenderer(store.later(map.getId(), palette::match, failure -> plugin.getLogger().log(Level.WARNING, "Could not read photo " + map.getId(), failure))));
    }

    private static void render(MapView map, PhotoRenderer photo) {
        // Iterating over a copy avoids changing the list while looping; removing the default
        // renderer keeps world terrain from being drawn over the photo.
        for (MapRenderer renderer : List.copyOf(map.getRenderers())) map.removeRenderer(renderer);
        map.setTrackingPosition(false);
        map.setUnlimitedTracking(false);
        // Locked, with tracking off, so the map shows the photo alone and no position marker.
        map.setLocked(true);
        map.addRenderer(photo);
    }

    void disable() {
        if (worker != null) worker.cancel();
        jobs.clear();
        Bukkit.removeRecipe(key);
        // Waits up to 30 seconds for background writes; the finishWrites call after it then
        // settles the saves that completed.
        if (!store.close(30_000L)) plugin.getLogger().warning("Some photo writes are still pending.");
        finishWrites();
    }
}
