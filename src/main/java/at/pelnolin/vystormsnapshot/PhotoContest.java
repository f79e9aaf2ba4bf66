/*
 * Runs one contest round at a time and persists it. The stored state is the theme and end time,
 * one Entry per photographer with its voters, the last closed round's result, and XP prizes banked
 * per player. Every change alters memory first, then save rewrites the whole file through
 * files.write. If the save fails, the change is reverted so memory and file agree, and callers see
 * false, null or "unavailable". A round is running before its end, due from then on, and stays
 * open until close is called.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The photo contest (/snapshot contest): a round runs on a theme until its end time,
 * players enter one map each and vote for others' entries (voting again withdraws
 * the vote). The last result and banked XP prizes are kept in the contest file.
 */
final class PhotoContest {
    /** One entered picture: the map of the photographer, one entry per photographer. */
    static final class Entry {
        final int map;
        final UUID photographer;
        final String name;
        final long entered;
        /**
         * Voters in voting order; vote toggles membership, and the size ranks the entry.
         */
        final Set<UUID> votes = new LinkedHashSet<>();
        Entry(int map, UUID photographer, String name, long entered) {
            this.map = map;
            this.photographer = photographer;
            this.name = name;
            this.entered = entered;
        }
    }
    /** The outcome of the last closed round. */
    record Result(String theme, int map, UUID photographer, String name, int votes) {}

    private final Path file;
    private final AtomicFilesInterface files;
    private String theme;
    /**
     * round counts only rounds started since this object was built, because save never writes it
     * and load never reads it.
     */
    private long ends, round;
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private Result last;
    /** XP awarded to round winners, waiting to be claimed. */
    private final Map<UUID, Integer> prizes = new HashMap<>();

    PhotoContest(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        load();
    }

    /**
     * Both checks require a theme, so with none the contest is neither running nor due.
     */
    boolean running(long now) { return theme != null && now < ends; }
    /** A round is due the first tick at or after its end instant. */
    boolean due(long now) { return theme != null && now >= ends; }
    String theme() { return theme; }
    long ends() { return ends; }
    long round() { return round; }
    Optional<Result> last() { return Optional.ofNullable(last); }
    Collection<Entry> entries() { return Collections.unmodifiableCollection(entries.values()); }

    /** Entries by votes, the earlier entry first on ties. */
    List<Entry> ranking() {
        List<Entry> list = new ArrayList<>(entries.values());
        // Example: C with 4 votes, B with 3 entered at 5 and A with 3 entered at 10 rank as C, B,
        // A.
        list.sort(Comparator.<Entry>comparingInt(e -> e.votes.size()).reversed().thenComparingLong(e -> e.entered));
        return list;
    }

    boolean start(String theme, long now, long durationMillis) {
        // A round past its end still blocks a new start until close clears the theme.
        if (this.theme != null) return false;
        round++;
        this.theme = theme;
        ends = now + durationMillis;
        // Leftover entries, such as ones loaded from a file without a theme, are cleared but kept
        // here for the rollback below.
        Map<UUID, Entry> old = new LinkedHashMap<>(entries);
        entries.clear();
        if (save()) return true;
        entries.putAll(old);
        this.theme = null;
        ends = 0L;
        round--;
        return false;
    }

    /** One entry per player, each map at most once; returns "ok", "closed", "taken" or "unavailable". */
    String enter(int map, UUID photographer, String name, long now) {
        if (!running(now)) return "closed";
        // This keeps maps unique across photographers, which vote relies on when it acts on the
        // first entry with a given map.
        for (Entry e : entries.values()) if (e.map == map && !e.photographer.equals(photographer)) return "taken";
        Entry old = entries.get(photographer);
        // Entering the same map again changes nothing, so its votes are kept.
        if (old != null && old.map == map) return "ok";
        // Switching to another map replaces the entry, so votes and entry time start over.
        entries.put(photographer, new Entry(map, photographer, name, now));
        if (save()) return "ok";
        if (old == null) entries.remove(photographer); else entries.put(photographer, old);
        return "unavailable";
    }

    /** A second vote withdraws the first one again.
     * Answers "voted", "unvoted", "closed", "missing", "own" or "unavailable". */
    String vote(int map, UUID voter, long now) {
        if (!running(now)) return "closed";
        for (Entry e : entries.values()) {
            if (e.map != map) continue;
            if (e.photographer.equals(voter)) return "own";   // no voting on your own shot
            // remove reports whether a vote existed, so one call both detects and withdraws it; a
            // failed save applies the inverse.
            boolean removed = e.votes.remove(voter);
            if (!removed) e.votes.add(voter);
            if (save()) return removed ? "unvoted" : "voted";
            if (removed) e.votes.add(voter); else e.votes.remove(voter);
            return "unavailable";
        }
        return "missing";
    }

    /** Drops a deleted map from the contest; false when the contest could not save. */
    boolean withdraw(int map) {
        // Works whether or not a round is running; a map that was never entered counts as success.
        Entry entry = entries.values().stream().filter(e -> e.map == map).findFirst().orElse(null);
        if (entry == null) return true;
        entries.remove(entry.photographer);
        if (save()) return true;
        entries.put(entry.photographer, entry);
        return false;
    }

    /** Pays out a player's banked XP once the file no longer holds it; 0 when none or not saved. */
    int claimXp(UUID player) {
        // Removed before saving so the file no longer holds the prize when it is paid; a failed
        // save puts it back and pays 0.
        Integer amount = prizes.remove(player);
        if (amount == null) return 0;
        if (save()) return amount;
        prizes.put(player, amount);
        return 0;
    }

    /** Closes the round, records the winner and banks xp for them. Null when no round
     * runs or the file cannot be saved; in the latter case the round stays open. */
    Result close() { return close(0); }
    Result close(int xp) {
        if (theme == null) return null;
        List<Entry> ranking = ranking();
        // An empty round records map -1, no photographer and 0 votes.
        Entry winner = ranking.isEmpty() ? null : ranking.getFirst();
        Result previous = last;
        long deadline = ends;
        // The old state is copied first because the fields are cleared before saving.
        Map<UUID, Entry> before = new LinkedHashMap<>(entries);
        last = winner == null ? new Result(theme, -1, null, "", 0)
                : new Result(theme, winner.map, winner.photographer, winner.name, winner.votes.size());
        theme = null;
        ends = 0L;
        entries.clear();
        // merge adds the prize to any XP still banked and unclaimed.
        if (winner != null && xp > 0) prizes.merge(winner.photographer, xp, Integer::sum);
        if (save()) return last;
        if (winner != null && xp > 0) {
            // Undoes the merge: 30 XP added to a bank of 50 goes back to 50, and when nothing was
            // banked before, n equals xp and the key is removed.
            prizes.compute(winner.photographer, (k, n) -> n == xp ? null : n - xp);
        }
        // theme has already been cleared, so it is taken back from the new result before last is
        // restored.
        theme = last.theme();
        ends = deadline;
        last = previous;
        entries.putAll(before);
        return null;
    }

    private void load() {
        if (file == null || !Files.exists(file)) return;
        YamlConfiguration yaml = files.readYaml(file, Logger.getLogger("VystormSnapshot"));
        // A null from readYaml leaves the contest empty, with no round.
        if (yaml == null) return;
        ConfigurationSection awards = yaml.getConfigurationSection("xp");
        if (awards != null) for (String id : awards.getKeys(false)) try {
            prizes.put(UUID.fromString(id), awards.getInt(id));
        } catch (IllegalArgumentException skipped) {
        }
        // Without a theme key there is no round, and ends defaults to 0.
        theme = yaml.getString("theme");
        ends = yaml.getLong("ends");
        ConfigurationSection section = yaml.getConfigurationSection("entries");
        if (section != null) for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            // A bad photographer or voter UUID, or a key that is not a section, drops only that
            // entry.
            try {
                UUID photographer = UUID.fromString(key);
                Entry e = new Entry(s.getInt("map"), photographer, s.getString("name", "?"), s.getLong("entered"));
                for (String v : s.getStringList("votes")) e.votes.add(UUID.fromString(v));
                entries.put(photographer, e);
            } catch (RuntimeException skipped) {
            }
        }
        if (yaml.isConfigurationSection("last")) {
            ConfigurationSection s = yaml.getConfigurationSection("last");
            String who = s.getString("photographer");
            try {
                // A missing map reads as -1, matching the no-winner result that close writes.
                last = new Result(s.getString("theme", ""), s.getInt("map", -1),
                        who == null ? null : UUID.fromString(who), s.getString("name", ""), s.getInt("votes"));
            } catch (RuntimeException skipped) {
                last = null;
            }
        }
    }

    private boolean save() {
        // Without a file the contest lives in memory only, and every save counts as written.
        if (file == null) return true;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of("Photo contest (/snapshot contest). Written by VystormSnapshot."));
        // Theme and end are written only while a round is open, so a closed round reloads as none.
        if (theme != null) {
            yaml.set("theme", theme);
            yaml.set("ends", ends);
        }
        for (Entry e : entries.values()) {
            String k = "entries." + e.photographer;
            yaml.set(k + ".map", e.map);
            yaml.set(k + ".name", e.name);
            yaml.set(k + ".entered", e.entered);
            yaml.set(k + ".votes", e.votes.stream().map(UUID::toString).toList());
        }
        if (last != null) {
            yaml.set("last.theme", last.theme());
            yaml.set("last.map", last.map());
            // A no-winner result omits the photographer, which load reads back as null.
            if (last.photographer() != null) yaml.set("last.photographer", last.photographer().toString());
            yaml.set("last.name", last.name());
            yaml.set("last.votes", last.votes());
        }
        prizes.forEach((id, amount) -> yaml.set("xp." + id, amount));
        try {
            files.write(file, yaml);
            return true;
        } catch (IOException | RuntimeException failure) {
            Logger.getLogger("VystormSnapshot").warning("contest.yml not saved: " + failure);
            return false;
        }
    }
}
