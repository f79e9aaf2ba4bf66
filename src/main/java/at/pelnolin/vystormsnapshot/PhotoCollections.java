/*
 * Keeps named photo collections, each owned by one player and optionally shared with readers, and
 * persists them as one YAML file. The constructor loads and validates every entry; any error
 * leaves the map empty and sets readOnly, after which every change answers UNAVAILABLE and the
 * existing file is left untouched. Each change checks ownership through editable and builds a new
 * Collection. store then writes a copy of the whole map and swaps it in only after the write
 * succeeds. The same limits apply on load and on change: 20 collections per owner, 200 photos and
 * 32 readers.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Persistence for photo collections; a file that cannot be read disables changes. */
final class PhotoCollections {
    private final Path file;
    private final AtomicFilesInterface files;
    private final Logger log;

    record Collection(UUID id, UUID owner, String name, String title, List<Integer> photos, Set<UUID> readers) {
        /**
         * The copies make the record immutable, so a changed collection is always a new instance
         * handed to store.
         */
        Collection { photos = List.copyOf(photos); readers = Set.copyOf(readers); }
        boolean visible(UUID viewer) { return owner.equals(viewer) || readers.contains(viewer); }
    }

    enum Result { SAVED, MISSING, DENIED, INVALID, LIMIT, UNAVAILABLE }

    /**
     * Insertion order is kept, so the file lists collections in creation order; store replaces
     * this field rather than editing it.
     */
    private Map<UUID, Collection> collections = new LinkedHashMap<>();
    private boolean readOnly;

    PhotoCollections(Path file, Logger log, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        this.log = log;
        if (!Files.exists(file)) return;
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.load(file.toFile());
            if (!y.isConfigurationSection("collections")) throw new IOException("collections section missing");
            for (String key : y.getConfigurationSection("collections").getKeys(false)) {
                String p = "collections." + key + '.';
                UUID id = UUID.fromString(key);
                UUID owner = UUID.fromString(y.getString(p + "owner", ""));
                String name = y.getString(p + "name", "");
                String title = y.getString(p + "title", "");
                // Raw element types are checked first, so a list holding a non-integer or a
                // non-string fails the load instead of being passed to the converting getters
                // below.
                if (!(y.get(p + "photos") instanceof List<?> rawPhotos)
                        || rawPhotos.stream().anyMatch(n -> !(n instanceof Integer))
                        || !(y.get(p + "readers") instanceof List<?> rawReaders)
                        || rawReaders.stream().anyMatch(r -> !(r instanceof String))) {
                    throw new IOException("invalid collection lists " + key);
                }
                List<Integer> photos = y.getIntegerList(p + "photos");
                Set<UUID> readers = new HashSet<>();
                for (String reader : y.getStringList(p + "readers")) readers.add(UUID.fromString(reader));
                // Repeats the rules of the editing methods. own and the per-owner count see only
                // collections already loaded, so a second name differing only in case, or a 21st
                // collection for one owner, rejects the file. Duplicate photo numbers fail through
                // the set size, while duplicate readers simply collapse.
                if (!validName(name) || !validText(title, 64) || photos.size() > 200 || readers.size() > 32
                        || photos.stream().anyMatch(n -> n < 0) || new HashSet<>(photos).size() != photos.size()
                        || own(owner, name) != null || collections.values().stream().filter(c -> c.owner().equals(owner)).count() >= 20L) throw new IOException("invalid collection " + key);
                collections.put(id, new Collection(id, owner, name, title, photos, readers));
            }
        } catch (Exception failure) {
            // Any failure, including a missing owner read as an empty string that UUID.fromString
            // rejects, discards the partly filled map.
            collections.clear();
            readOnly = true;
            log.warning("Cannot read photo collections; original file is retained and changes disabled: " + failure.getMessage());
        }
    }

    static boolean validName(String name) { return name != null && name.matches("[\\p{L}\\p{N}_-]{1,24}"); }
    /**
     * Counts code points, so an emoji counts once. It rejects control characters, the section sign
     * that Minecraft uses for formatting codes, and the Unicode line and paragraph separators.
     */
    static boolean validText(String text, int max) { return text != null && !text.isBlank() && text.codePointCount(0, text.length()) <= max && text.codePoints().noneMatch(c -> Character.isISOControl(c) || c == 0xA7 || c == 0x2028 || c == 0x2029); }
    Collection get(UUID id) { return collections.get(id); }
    /**
     * Names match ignoring case, so one owner cannot hold both Trip and trip.
     */
    Collection own(UUID owner, String name) { return collections.values().stream().filter(c -> c.owner().equals(owner) && c.name().equalsIgnoreCase(name)).findFirst().orElse(null); }
    List<Collection> visible(UUID viewer) { return collections.values().stream().filter(c -> c.visible(viewer)).toList(); }
    List<String> referencing(List<Integer> maps) { return collections.values().stream().filter(c -> !Collections.disjoint(c.photos(), maps)).map(c -> c.name() + " (" + c.id() + ')').toList(); }

    Result create(UUID owner, String name) {
        if (readOnly) return Result.UNAVAILABLE;
        if (!validName(name) || own(owner, name) != null) return Result.INVALID;
        if (collections.values().stream().filter(c -> c.owner().equals(owner)).count() >= 20L) return Result.LIMIT;
        // A new collection has no photos or readers, and its title starts as its name.
        return store(new Collection(UUID.randomUUID(), owner, name, name, List.of(), Set.of()), false);
    }

    Result addPhotos(UUID actor, UUID id, java.util.Collection<Integer> selection) {
        Collection c = get(id);
        Result check = editable(actor, c);
        if (check != null) return check;
        // The LinkedHashSet keeps the existing order, appends new maps and drops those already
        // present. The limit is therefore checked after merging: 195 photos plus 10 selected, 3 of
        // them present, gives 202 and LIMIT.
        var ids = new LinkedHashSet<>(c.photos());
        ids.addAll(selection);
        if (ids.size() > 200) return Result.LIMIT;
        return store(new Collection(id, actor, c.name(), c.title(), List.copyOf(ids), c.readers()), false);
    }

    Result title(UUID actor, UUID id, String title) {
        Collection c = get(id);
        Result check = editable(actor, c);
        if (check != null) return check;
        if (!validText(title, 64)) return Result.INVALID;
        // validText has already rejected blank titles, so the stripped title is never empty.
        return store(new Collection(id, c.owner(), c.name(), title.strip(), c.photos(), c.readers()), false);
    }

    Result photo(UUID actor, UUID id, int firstMap, UUID photographer, boolean add) {
        Collection c = get(id);
        Result check = editable(actor, c);
        if (check != null) return check;
        // Only the photographer of a map may add or remove it, even within their own collection.
        if (firstMap < 0 || !actor.equals(photographer)) return Result.DENIED;
        List<Integer> photos = new ArrayList<>(c.photos());
        if (add && !photos.contains(firstMap)) {
            if (photos.size() >= 200) return Result.LIMIT;
            photos.add(firstMap);
        } else if (!add) photos.remove((Integer) firstMap);
        return store(new Collection(id, c.owner(), c.name(), c.title(), photos, c.readers()), false);
    }

    Result share(UUID actor, UUID id, UUID reader, boolean add) {
        Collection c = get(id);
        Result check = editable(actor, c);
        if (check != null) return check;
        if (reader == null || reader.equals(actor)) return Result.INVALID;
        Set<UUID> readers = new HashSet<>(c.readers());
        if (add) {
            // The limit stops only new readers; sharing again with an existing reader at 32 still
            // succeeds.
            if (!readers.contains(reader) && readers.size() >= 32) return Result.LIMIT;
            readers.add(reader);
        } else readers.remove(reader);
        return store(new Collection(id, c.owner(), c.name(), c.title(), c.photos(), readers), false);
    }

    Result delete(UUID actor, UUID id) {
        Collection c = get(id);
        Result check = editable(actor, c);
        return check == null ? store(c, true) : check;
    }

    private Result editable(UUID actor, Collection c) {
        if (readOnly) return Result.UNAVAILABLE;
        // Null means the actor may edit; the read-only check comes first, then existence, then
        // ownership.
        return c == null ? Result.MISSING : !c.owner().equals(actor) ? Result.DENIED : null;
    }

    private Result store(Collection replacement, boolean remove) {
        if (readOnly) return Result.UNAVAILABLE;
        // Changes go to a copy, so a failed write leaves the live map as it was.
        Map<UUID, Collection> next = new LinkedHashMap<>(collections);
        if (remove) next.remove(replacement.id()); else next.put(replacement.id(), replacement);
        YamlConfiguration y = new YamlConfiguration();
        // Created up front so that a file with no collections still holds the section the
        // constructor requires.
        y.createSection("collections");
        for (Collection c : next.values()) {
            String p = "collections." + c.id() + '.';
            y.set(p + "owner", c.owner().toString());
            y.set(p + "name", c.name());
            y.set(p + "title", c.title());
            y.set(p + "photos", c.photos());
            // Readers are sorted so that the same set always writes the same list.
            y.set(p + "readers", c.readers().stream().map(UUID::toString).sorted().toList());
        }
        try {
            files.write(file, y);
            collections = next;
            return Result.SAVED;
        } catch (IOException failure) {
            log.warning("Photo collections were not saved: " + failure.getMessage());
            return Result.UNAVAILABLE;
        }
    }
}
