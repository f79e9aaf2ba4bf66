/*
 * Keeps per-player records of developed map ids still to be handed out and film owed back, in one
 * YAML file per player with a "prints" list and "film.<ticket>" sections. A job calls reserve when
 * it starts, then either finish, which moves its prints in and removes its film in one write, or
 * interrupted, which leaves the film on file as a refund. collect later empties both records into
 * the player's inventory. The developing set is held only in memory, shared across all players,
 * and hides tickets still in progress from refunds and returnFilm.
 */
package at.pelnolin.vystormsnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The roll: owed prints and film still owed back.
 *
 * <p>Storage is one YAML file per player. Every mutation is a read-modify-write
 * of that file.
 */
final class PhotoPickup {
    /** The file access point. */
    interface Writer {
        /**
         * All saves go through this call rather than writing files directly.
         */
        void write(Path path, YamlConfiguration data) throws IOException;
    }

    /**
     * Material name as stored in the file, and how many items are owed.
     */
    record Refund(String material, int count) {
    }

    private final Path directory;
    private final Writer files;
    /** Tickets still being developed; their film is not handed back. */
    private final Set<UUID> developing = new HashSet<>();

    PhotoPickup(Path directory, Writer files) {
        this.directory = directory;
        this.files = files;
    }

    /**
     * The file is named after the player's UUID with a .yml suffix.
     */
    private Path path(UUID player) {
        return directory.resolve(player + ".yml");
    }

    private void write(UUID player, YamlConfiguration data) throws IOException {
        // Creates the directory on every write, so a missing directory never blocks a save.
        Files.createDirectories(this.directory);
        this.files.write(path(player), data);
    }

    private YamlConfiguration read(UUID player) throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        // A player with no file reads as an empty configuration.
        if (Files.exists(path(player))) {
            try {
                data.load(path(player).toFile());
            } catch (InvalidConfigurationException e) {
                // Parse errors come out as IOException, like the other storage failures.
                throw new IOException("Invalid pickup file for " + player, e);
            }
        }
        return data;
    }

    /** Records the film of a new job and marks its ticket as developing once saved. */
    UUID reserve(UUID player, String material, int count) throws IOException {
        YamlConfiguration data = read(player);
        UUID ticket = UUID.randomUUID();
        String key = "film." + ticket;
        data.set(key + ".material", material);
        data.set(key + ".count", count);
        write(player, data);
        // Marked as developing only after the write succeeds, so a failed save leaves nothing in
        // the set.
        this.developing.add(ticket);
        return ticket;
    }

    /**
     * One save for every owed print, which also clears the ticket's film.
     */
    void finish(UUID player, UUID ticket, List<Integer> maps) throws IOException {
        YamlConfiguration data = read(player);
        // Appends to any prints already owed; duplicate ids are kept.
        List<Integer> all = new ArrayList<>(data.getIntegerList("prints"));
        all.addAll(maps);
        data.set("prints", all);
        // A null ticket adds prints only.
        if (ticket != null) {
            data.set("film." + ticket, null);
        }
        write(player, data);
        // Cleared only after the save; if the write throws, the ticket stays marked as developing.
        this.developing.remove(ticket);
    }

    /** Prints still owed, in the order they were added. */
    List<Integer> maps(UUID player) throws IOException {
        return read(player).getIntegerList("prints");
    }

    void removeMaps(UUID player, List<Integer> claimed) throws IOException {
        YamlConfiguration data = read(player);
        List<Integer> remaining = new ArrayList<>(data.getIntegerList("prints"));
        for (Integer id : claimed) {
            // Integer selects List.remove(Object), which drops the first equal id rather than an
            // index, one occurrence per claimed entry.
            remaining.remove(id);
        }
        data.set("prints", remaining);
        write(player, data);
    }

    /**
     * Takes {@code amount} off the film owed on a ticket. Fails for developing
     * tickets and for more film than is owed.
     */
    void returnFilm(UUID player, UUID ticket, int amount) throws IOException {
        YamlConfiguration data = read(player);
        String key = "film." + ticket;
        // A ticket that is not on file reads as count 0, so any positive amount goes negative and
        // is rejected.
        int count = data.getInt(key + ".count") - amount;
        // Developing tickets are refused even when enough film is on file.
        if (count < 0 || this.developing.contains(ticket)) {
            throw new IOException("Invalid film refund " + ticket);
        }
        if (count == 0) {
            // Removing the whole section at zero keeps empty tickets out of refunds.
            data.set(key, null);
        } else {
            data.set(key + ".count", count);
        }
        write(player, data);
    }

    /** Film owed back on tickets that are not developing. */
    Map<UUID, Refund> refunds(UUID player) throws IOException {
        ConfigurationSection section = read(player).getConfigurationSection("film");
        Map<UUID, Refund> result = new LinkedHashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID ticket;
                try {
                    // A key that is not a UUID fails the whole call rather than being skipped.
                    ticket = UUID.fromString(key);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid film ticket " + key, e);
                }
                String material = section.getString(key + ".material");
                int count = section.getInt(key + ".count");
                // Every entry is checked, including developing ones, before those are filtered
                // out.
                if (material == null || count < 1 || count > 64) {
                    throw new IOException("Invalid film refund " + key);
                }
                if (!this.developing.contains(ticket)) {
                    result.put(ticket, new Refund(material, count));
                }
            }
        }
        return result;
    }

    record Claim(int film, int remainingFilm, int waiting) {
    }

    /**
     * Hands back owed film and prints as far as the player's inventory has room.
     */
    Claim collect(Player player, IntFunction<ItemStack> print) throws IOException {
        UUID uuid = player.getUniqueId();

        int film = 0;
        Map<UUID, Refund> refunds = refunds(uuid);
        // Includes film whose material no longer resolves, so that film shows up in remainingFilm.
        int unreturned = refunds.values().stream().mapToInt(Refund::count).sum();
        for (Map.Entry<UUID, Refund> entry : refunds.entrySet()) {
            int slot = player.getInventory().firstEmpty();
            // firstEmpty gives -1 when there is no room, which ends film return for this call.
            if (slot < 0) {
                break;
            }
            Refund refund = entry.getValue();
            Material material = Material.matchMaterial(refund.material());
            if (material == null) {
                // Film of an unknown material stays on file.
                continue;
            }
            int remaining = refund.count();
            while (remaining > 0 && slot >= 0) {
                // Worked through: 64 items of a material that stacks to 16 take four returnFilm
                // calls of 16 and four empty slots.
                int amount = Math.min(remaining, material.getMaxStackSize());
                // Consume first; an exception after write is refund loss rather
                // than duplication.
                returnFilm(uuid, entry.getKey(), amount);
                player.getInventory().setItem(slot, new ItemStack(material, amount));
                remaining -= amount;
                slot = player.getInventory().firstEmpty();
            }
            // Counts what was actually handed out, which may be part of the ticket if slots ran
            // out.
            film += refund.count() - remaining;
        }

        List<Integer> pending = maps(uuid);
        if (pending.isEmpty()) {
            // With no prints owed, only the film results are reported.
            return new Claim(film, unreturned - film, 0);
        }

        // Filling a partially used stack merges prints instead of consuming two
        // slots. Slots are planned on a copy of the inventory first.
        List<Integer> given = new ArrayList<>();
        Map<Integer, ItemStack> planned = new LinkedHashMap<>();
        // Only the array is copied; the stacks in it are shared with the live inventory, which is
        // why a stack is cloned before its amount changes.
        ItemStack[] storage = player.getInventory().getStorageContents().clone();
        for (int id : pending) {
            ItemStack one = print.apply(id);
            if (one == null) {
                // A print the function cannot build stays owed and counts as waiting.
                continue;
            }
            int slot = -1;
            // A similar stack that is not full takes priority; otherwise the first empty slot
            // found is used.
            for (int i = 0; i < storage.length; i++) {
                ItemStack current = storage[i];
                if (current == null || current.getType() == Material.AIR) {
                    if (slot < 0) slot = i;
                } else if (current.isSimilar(one)
                        && current.getAmount() < current.getMaxStackSize()) {
                    slot = i;
                    one = current.clone();
                    one.setAmount(current.getAmount() + 1);
                    break;
                }
            }
            if (slot >= 0) {
                storage[slot] = one;
                // Keyed by slot, so a later print merged into the same slot replaces the earlier
                // planned stack with the larger amount.
                planned.put(slot, one);
                given.add(id);
            }
        }
        if (!given.isEmpty()) {
            // Records are removed before items are placed, the same order as for film.
            removeMaps(uuid, given);
            planned.forEach((slot, item) -> player.getInventory().setItem(slot, item));
        }
        // Waiting counts every owed print that was not given, including those that had no room or
        // no item.
        return new Claim(film, unreturned - film, pending.size() - given.size());
    }

    /** Stops treating the ticket as developing; its film stays on file. */
    void interrupted(UUID ticket) {
        // The film stays on file, so refunds lists it from now on.
        this.developing.remove(ticket);
    }

}
