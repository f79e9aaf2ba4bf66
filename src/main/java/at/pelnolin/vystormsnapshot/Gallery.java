/*
 * Keeps the published photos in memory, keyed by map id in publish order, along with moderation
 * holds, and stores both in one YAML file. Changes only mark the book dirty through save(), and
 * flush() writes it. The exceptions are moderate() and release(), which flush at once and roll
 * memory back if the write failed. After a failed startup read, publish, remove, like and flush
 * all refuse until reloadRepaired() adopts a verified file. menu() builds a paged 54-slot chest
 * whose Holder records page, sort and filter, and Clicks reads that Holder to send each click back
 * to the plugin.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/// The gallery: the albums photographers chose to show in public for everyone to browse. Keeps only what a
/// picture needs (who took it, its name, when) and its likes.
final class Gallery {

  /// One shared photo.
  static final class Exhibit {
    /**
     * Map id, also used as the key in exhibits and as the row key in the YAML file.
     */
    final int map;
    final UUID photographer;
    final String name;
    final String date;
    /**
     * Publish time as passed to publish(); both sort orders use it to put the newest first.
     */
    final long published;
    /// Who likes it right now.
    final Set<UUID> likes = new LinkedHashSet<>();
    /// Everyone already told about a like, whether they still like it or not.
    final Set<UUID> notified = new LinkedHashSet<>();

    Exhibit(int map, UUID photographer, String name, String date, long published) {
      this.map = map;
      this.photographer = photographer;
      this.name = name;
      this.date = date;
      this.published = published;
    }
  }

  /**
   * Result of like(): MISSING when the photo is not shown or the book is broken, OWN for the
   * photographer, otherwise the state after the toggle.
   */
  enum Like {MISSING, OWN, LIKED, UNLIKED}

  private final Path file;
  private final Logger logger;
  private final AtomicFilesInterface files;
  private final PlatformCompatInterface platform;
  /**
   * Map id to exhibit; insertion order also fixes the row order of the written file.
   */
  private final Map<Integer, Exhibit> exhibits = new LinkedHashMap<>();
  /// Moderation hides: map id to reason. Held photos cannot be published.
  private final Map<Integer, String> holds = new LinkedHashMap<>();
  /// Set when gallery.yml could not be parsed at startup and was set aside: the empty book in memory
  /// must never be written over the real one, so every write pends instead. Cleared by a restart or a
  /// repaired reload.
  private String broken;
  /**
   * Set by every change and cleared only when flush() starts a write; a failed write sets it
   * again, so the next flush retries.
   */
  private boolean dirty;
  /**
   * True from a failed write until the next successful one, so the failure and the recovery are
   * each logged once; moderate() and release() read it to learn whether their own flush landed.
   */
  private boolean writeFailed;

  /**
   * Loads the book at once; an unreadable file leaves both maps empty with broken set.
   */
  Gallery(Path file, Logger logger, AtomicFilesInterface files, PlatformCompatInterface platform) {
    this.file = file;
    this.logger = logger;
    this.files = files;
    this.platform = platform;
    load();
  }

  private void load() {
    if (Files.exists(file)) {
      var yaml = new YamlConfiguration();
      try {
        yaml.load(file.toFile());
      } catch (IOException | InvalidConfigurationException failure) {
        // Never empty the book onto disk over a read failure: set the file aside and refuse writes.
        // If even the rename fails, broken keeps the file's own name, so every write still pends.
        var aside = file.getFileName() + ".broken-"
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        try {
          Files.move(file, file.resolveSibling(aside));
          // broken gets the aside name only once the move has succeeded.
          broken = aside;
        } catch (IOException moveFailed) {
          broken = file.getFileName().toString();
        }
        logger.severe("gallery.yml could not be read (" + failure.getMessage() + "). It was kept as photos/"
            + broken + " and the gallery is switched off until the next restart. Fix that file, rename it"
            + " back to gallery.yml and restart; otherwise the gallery starts empty next time.");
        // Returning before readRows leaves the gallery empty for this run.
        return;
      }
      readRows(yaml);
    }
  }

  /// Re-reads the book once YamlCheck has verified it on disk and adopts it, clearing the broken state.
  void reloadRepaired() throws IOException, InvalidConfigurationException {
    if (dirty) {
      // Reading the disk now would drop changes that were not written yet.
      throw new IOException("Gallery has pending writes");
    }
    // If the check throws, nothing below runs, so the current book and its broken state stay as
    // they were.
    var verified = YamlCheck.repaired(file, "exhibits");
    exhibits.clear();
    holds.clear();
    broken = null;
    readRows(verified);
  }

  /**
   * Reads holds first, then exhibits. A non-numeric hold key is logged and skipped, and a missing
   * section reads as empty.
   */
  private void readRows(YamlConfiguration yaml) {
    var held = yaml.getConfigurationSection("holds");
    if (held != null) {
      for (var id : held.getKeys(false)) {
        try {
          holds.put(Integer.parseInt(id), held.getString(id, ""));
        } catch (NumberFormatException invalid) {
          logger.warning("Invalid moderation map id " + id);
        }
      }
    }
    var section = yaml.getConfigurationSection("exhibits");
    if (section == null) {
      return;
    }
    for (var key : section.getKeys(false)) {
      // c is null for an entry that is not a section, and "by" may be absent; either throws inside
      // the try and drops only this row, as does a non-numeric key.
      var c = section.getConfigurationSection(key);
      try {
        var exhibit = new Exhibit(Integer.parseInt(key), UUID.fromString(c.getString("by")),
            c.getString("name", "?"), c.getString("date", ""), c.getLong("published"));
        // Bad like ids are skipped one at a time, so one bad id does not lose the whole row.
        for (var like : c.getStringList("likes")) {
          try { exhibit.likes.add(UUID.fromString(like)); } catch (IllegalArgumentException ignored) {}
        }
        // Everyone who liked counts as already told.
        exhibit.notified.addAll(exhibit.likes);
        for (var id : c.getStringList("notified")) {
          try { exhibit.notified.add(UUID.fromString(id)); } catch (IllegalArgumentException ignored) {}
        }
        exhibits.put(exhibit.map, exhibit);
      } catch (RuntimeException ignored) {
        // a half-written or hand-mangled row: leave it out rather than the whole book
      }
    }
  }

  /**
   * Only marks the book; nothing reaches disk until flush().
   */
  private void save() {
    dirty = true;
  }

  /// The set-aside name when the book was unreadable at startup, else null.
  String broken() {
    return broken;
  }

  /**
   * Rebuilds the whole file from memory on every write rather than patching rows.
   */
  void flush() {
    if (!dirty || broken != null) return;
    // Cleared before the write and set again in the catch, so a failed write stays pending.
    dirty = false;
    var yaml = new YamlConfiguration();
    holds.forEach((id, reason) -> yaml.set("holds." + id, reason));
    for (var e : exhibits.values()) {
      var base = "exhibits." + e.map;
      yaml.set(base + ".by", e.photographer.toString());
      yaml.set(base + ".name", e.name);
      yaml.set(base + ".date", e.date);
      yaml.set(base + ".published", e.published);
      // Empty likes and notified lists are left out; getStringList reads a missing list as empty,
      // so they round-trip unchanged.
      if (!e.likes.isEmpty())
        yaml.set(base + ".likes", e.likes.stream().map(UUID::toString).toList());
      if (!e.notified.isEmpty())
        yaml.set(base + ".notified", e.notified.stream().map(UUID::toString).toList());
    }
    try {
      files.write(file, yaml);
      if (writeFailed) logger.info("Saving gallery.yml has recovered.");
      writeFailed = false;
    } catch (IOException failure) {
      dirty = true;
      // Only the first failure in a row logs a warning, so a lasting failure does not repeat it on
      // every flush.
      if (!writeFailed) logger.warning("Could not save gallery.yml: " + failure.getMessage());
      writeFailed = true;
    }
  }

  Exhibit exhibit(int map) {
    return exhibits.get(map);
  }

  Collection<Exhibit> all() {
    // Read-only view over the live map, so it reflects later publishes and removals.
    return Collections.unmodifiableCollection(exhibits.values());
  }

  boolean shown(int map) {
    return exhibits.containsKey(map);
  }

  /**
   * Linear scan over every exhibit, run for each call.
   */
  int count(UUID photographer) {
    int count = 0;
    for (var exhibit : exhibits.values())
      if (exhibit.photographer.equals(photographer)) count++;
    return count;
  }

  /**
   * Replaces any exhibit already stored for this map, which starts its likes and notified sets
   * afresh.
   */
  void publish(int map, UUID photographer, String name, String date, long now) {
    // Nothing is published while the book is broken or the map is held by moderation.
    if (broken != null || holds.containsKey(map)) return;
    exhibits.put(map, new Exhibit(map, photographer, name, date, now));
    save();
  }

  /// Delists a photo; false when the book is broken or the photo was not shown.
  boolean remove(int map) {
    if (broken != null) return false;
    if (exhibits.remove(map) == null) return false;
    save();
    return true;
  }

  /// The moderation reason a map is held for, or null.
  String hold(int map) {
    return holds.get(map);
  }

  /// Moderation hide: delist the photo and record the reason. Writes immediately; returns false when the
  /// photo is not shown, the book is broken or the write fails.
  boolean moderate(int map, String reason) {
    var old = exhibits.get(map);
    if (old == null || broken != null) return false;
    holds.put(map, reason);
    // remove() also marks the book dirty, so the flush below writes the hold and the delist
    // together.
    remove(map);
    flush();
    if (writeFailed) {
      // The delist did not reach disk: roll back so memory does not claim a hide the files do not hold.
      holds.remove(map);
      exhibits.put(map, old);
      return false;
    }
    return true;
  }

  /// Lifts a moderation hide. Writes immediately; returns false when there was no hide, the book is broken
  /// or the write fails.
  boolean release(int map) {
    if (broken != null) return false;
    var old = holds.remove(map);
    if (old == null) return false;
    // Needed because holds.remove alone does not mark the book dirty.
    save();
    flush();
    // The release did not reach disk: keep the hide in memory as well.
    if (writeFailed) {
      holds.put(map, old);
      return false;
    }
    return true;
  }

  Like like(int map, UUID player) {
    var exhibit = exhibits.get(map);
    // Photographers cannot like their own photos.
    if (exhibit == null || broken != null) return Like.MISSING;
    if (exhibit.photographer.equals(player)) return Like.OWN;
    // remove() both tests and clears: a player already in likes is taken out and gets UNLIKED,
    // otherwise they are added at the end and get LIKED. notified is not touched here.
    var result = exhibit.likes.remove(player) ? Like.UNLIKED : Like.LIKED;
    if (result == Like.LIKED) exhibit.likes.add(player);
    save();
    return result;
  }

  /**
   * Returns a new list, filtered to one photographer when onlyBy is non-null, and leaves the input
   * untouched.
   */
  static List<Exhibit> order(Collection<Exhibit> all, boolean top, UUID onlyBy) {
    var out = new ArrayList<Exhibit>();
    for (var exhibit : all) {
      if (onlyBy == null || exhibit.photographer.equals(onlyBy)) out.add(exhibit);
    }
    // Newest first, then higher map id first, so ties keep a stable order.
    var newest =
        Comparator.<Exhibit>comparingLong(e -> e.published).reversed().thenComparing(e -> -e.map);
    // With top, likes decide first and age breaks ties. Example: A and B both with 3 likes,
    // published at 100 and 200, sort B then A, and a photo with 4 likes goes before both whatever
    // its age.
    out.sort(top
        ? Comparator.<Exhibit>comparingInt(e -> e.likes.size()).reversed().thenComparing(newest)
        : newest);
    return out;
  }

  List<Exhibit> order(boolean top, UUID onlyBy) {
    return order(exhibits.values(), top, onlyBy);
  }

  /**
   * 45 photo slots fill the top five rows of the 54-slot chest, leaving the bottom row (slots 45
   * to 53) for controls.
   */
  static final int PER_PAGE = 45;

  static int pages(int count) {
    // Ceiling division with at least one page: 0 photos give 1 page, 45 give 1, 46 give 2.
    return Math.max(1, (count + PER_PAGE - 1) / PER_PAGE);
  }

  Inventory menu(SnapshotPlugin plugin, Lang lang, Player viewer, int page, boolean top,
      UUID onlyBy, String onlyName) {
    var holder = new Holder();
    holder.top = top;
    holder.onlyBy = onlyBy;
    holder.onlyName = onlyName;
    var shown = order(top, onlyBy);
    int pages = pages(shown.size());
    // Pulls stale page numbers back into range: a request for page index 3 when only two pages
    // remain opens index 1. Clicks relies on this when it steps past either end.
    holder.page = Math.clamp(page, 0, pages - 1);
    var count = Integer.toString(shown.size());
    var title = onlyBy != null
        ? lang.component(viewer, "gallery-title-player", "player", onlyName, "count", count,
            "page", Integer.toString(holder.page + 1), "pages", Integer.toString(pages))
        : lang.component(viewer, "gallery-title", "count", count,
            "page", Integer.toString(holder.page + 1), "pages", Integer.toString(pages));
    var inventory = platform.createInventory(holder, 54, title);
    holder.inventory = inventory;
    boolean moderator = viewer.hasPermission("vystormsnapshot.gallery.moderate");
    // Page index 1 of 100 photos covers list positions 45 to 89.
    for (var exhibit : shown.subList(holder.page * PER_PAGE,
        Math.min(shown.size(), (holder.page + 1) * PER_PAGE))) {
      var view = Bukkit.getMap(exhibit.map);
      if (view == null) continue; // the map no longer exists
      var icon = Album.icon(platform, view, plugin.albumEntry(exhibit.map), lang, viewer);
      // Size of the photo set behind this map, which sets the print price below.
      int maps = plugin.photoSet(exhibit.map).size();
      boolean own = exhibit.photographer.equals(viewer.getUniqueId());
      platform.editMeta(icon, meta -> {
        // Lore may be null, so it is copied into a mutable list either way.
        var lore = platform.lore(meta) == null ? new ArrayList<Component>()
            : new ArrayList<>(platform.lore(meta));
        lore.add(lang.component(viewer,
            exhibit.likes.contains(viewer.getUniqueId()) ? "gallery-likes-yours" : "gallery-likes",
            "likes", Integer.toString(exhibit.likes.size())));
        // Tell the viewer whether a click likes or unlikes.
        if (!own) lore.add(lang.component(viewer,
            exhibit.likes.contains(viewer.getUniqueId()) ? "gallery-unlike" : "gallery-like"));
        // The placeholder is swapped for the price component.
        if (plugin.galleryPrints())
          lore.add(lang.component(viewer, "gallery-print", "maps", "\u25ca")
              .replaceText(config -> config.matchLiteral("\u25ca").replacement(plugin.price(viewer, maps))));
        // Removal is for the photographer or a moderator.
        if (own || moderator) lore.add(lang.component(viewer, "gallery-remove"));
        // Every line has italic switched off to undo the italic style that custom lore otherwise
        // shows in.
        platform.lore(meta, lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
      });
      // Fills the next free slot rather than a fixed index, so a skipped map leaves no gap and
      // holder.maps position i always matches slot i.
      inventory.setItem(holder.maps.size(), icon);
      holder.maps.add(exhibit.map);
    }
    // The label is holder.page, which is already the 1-based number of the previous page.
    if (holder.page > 0)
      inventory.setItem(45, Album.arrow(platform, lang.component(viewer, "album-previous",
          "page", Integer.toString(holder.page))));
    // The sort switch sits in the middle of the bottom row.
    var sort = new ItemStack(top ? Material.GOLD_INGOT : Material.CLOCK);
    platform.editMeta(sort, meta -> {
      platform.displayName(meta, lang.component(viewer, top ? "gallery-sort-top" : "gallery-sort-new")
          .decoration(TextDecoration.ITALIC, false));
      platform.lore(meta, List.of(lang.component(viewer, "gallery-sort-hint")
          .decoration(TextDecoration.ITALIC, false)));
    });
    inventory.setItem(49, sort);
    // holder.page + 2 is the 1-based number of the next page.
    if (holder.page < pages - 1)
      inventory.setItem(53, Album.arrow(platform, lang.component(viewer, "album-next",
          "page", Integer.toString(holder.page + 2))));
    return inventory;
  }

  /**
   * Marks an inventory as a gallery view for Clicks and carries what is needed to reopen the same
   * view; maps lists the map id in each filled slot.
   */
  private static final class Holder implements InventoryHolder {
    private final List<Integer> maps = new ArrayList<>();
    private Inventory inventory;
    private int page;
    private boolean top;
    private UUID onlyBy;
    private String onlyName;

    public Inventory getInventory() {
      return inventory;
    }
  }

  static final class Clicks implements Listener {
    private final SnapshotPlugin plugin;
    private final InventoryCompatInterface inventories;

    Clicks(SnapshotPlugin plugin, InventoryCompatInterface inventories) {
      this.plugin = plugin;
      this.inventories = inventories;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
      // Any view whose top inventory is not held by a Holder is ignored. In gallery views every
      // click is cancelled first, including clicks in the player's own inventory, so no item can
      // be moved.
      if (!(inventories.top(event.getView()).getHolder() instanceof Holder holder)) return;
      event.setCancelled(true);
      // Only clicks inside the gallery itself, made by a player, go on.
      if (event.getClickedInventory() != inventories.top(event.getView())
          || !(event.getWhoClicked() instanceof Player player)) return;
      int slot = event.getSlot();
      int page = holder.page;
      // Photo slot: shift-right asks to unpublish, shift-left orders a print, a plain left click
      // toggles a like, and any other click type does nothing.
      if (slot >= 0 && slot < holder.maps.size()) {
        int map = holder.maps.get(slot);
        if (event.getClick() == ClickType.SHIFT_RIGHT) {
          // runTask runs this on a later tick, after the click event has been handled; once
          // confirmed, its callback reopens the gallery with the holder's view.
          Bukkit.getScheduler().runTask(plugin.host,
              () -> plugin.confirmUnpublish(player, map,
                  () -> plugin.openGallery(player, holder.page, holder.top, holder.onlyBy, holder.onlyName)));
          return;
        }
        // Shift-left orders a print.
        if (event.getClick() == ClickType.SHIFT_LEFT) {
          plugin.galleryPrint(player, map);
          return;
        }
        if (event.getClick() != ClickType.LEFT) return;
        // Falls through to reopen the menu so the like count and hint refresh.
        plugin.like(player, map);
      } else if (slot == 45 && event.getCurrentItem() != null) {
        page--;
      } else if (slot == 53 && event.getCurrentItem() != null) {
        page++;
      } else if (slot == 49) {
        // Stored as a player preference.
        holder.top = !holder.top;
        plugin.preference(player, "gallery-top", holder.top, false);
        page = 0; // a new order starts from the first page
      } else {
        return;
      }
      // Always builds a fresh menu; menu() clamps the page.
      plugin.openGallery(player, page, holder.top, holder.onlyBy, holder.onlyName);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
      // Drags are cancelled too, since they do not raise click events.
      if (inventories.top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true);
    }
  }
}
