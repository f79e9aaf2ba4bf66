/*
 * Keeps the photo album as an in-memory map of entries loaded from a YAML file, and builds the
 * chests that show it. The constructor loads the file, and every change rewrites the whole file.
 * If the file won't parse, or its photos key is not a section, `broken` is set, and every add,
 * save, caption and location change refuses until reloadRepaired succeeds. Rows that can't be read
 * are kept verbatim in `unreadable` and written back on each save. Adds refuse to overwrite those
 * rows. Each chest gets a private Holder that records the map id in each photo slot and the
 * Runnable behind each button, and the Clicks listener reads that Holder to cancel every click and
 * dispatch the action.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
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
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * The saved photos: album.yml on disk, and the album chests.
 */
final class Album 
{
    /**
     * The album file. load reads it, save rewrites it whole through files.write, and a file that
     * won't parse is moved to a sibling path beside it.
     */
    private final Path file;
    private final Logger logger;
    private final AtomicFilesInterface files;
    private final PlatformCompatInterface platform;

	/** A photo is a map id, who took it, and where/when. */
	record Entry(int map, UUID photographer, String name, String world, String where, String date, String part,
			String caption, int width, boolean sharedLocation)
	{
		/**
		 * Width 0 means the grid width is unknown, which makes tileLabel return the bare part. The
		 * shorter constructor also defaults the caption to "".
		 */
		Entry(int map, UUID photographer, String name, String world, String where, String date, String part, String caption)
		{ this(map, photographer, name, world, where, date, part, caption, 0, false); }
		Entry(int map, UUID photographer, String name, String world, String where, String date, String part)
		{ this(map, photographer, name, world, where, date, part, ""); }
		/**
		 * Records are immutable, so these return changed copies, and callers must put the copy
		 * back into entries themselves.
		 */
		Entry caption(String text) { return new Entry(map, photographer, name, world, where, date, part, text, width, sharedLocation); }
		Entry location(boolean shared) { return new Entry(map, photographer, name, world, where, date, part, caption, width, shared); }

		/** The part label, with grid size and column/row where the photo's width is known. */
		String tileLabel()
		{
			// For a single map (empty part) or an unknown width, the label is the bare part.
			// Worked example: part "5/6" with width 3 gives index 4, rows 6/3=2, column 4%3+1=2
			// and row 4/3+1=2, so the label is "5/6 · 3×2 · ↔ 2 ↕ 2".
			if (width <= 0 || part.isEmpty()) return part;
			int[] tile = tileNumbers(); if (tile == null) return part;
			int index = tile[0] - 1;
			return part + " \u00b7 " + width + "\u00d7" + tile[1] / width + " \u00b7 \u2194 " + (index % width + 1)
					+ " \u2195 " + (index / width + 1);
		}

		/** Part index and total from "i/n", or null where the part isn't a valid tile. */
		int[] tileNumbers()
		{
			// The -1 limit keeps empty pieces, so exactly one slash is needed, and an empty side
			// then fails to parse and returns null.
			String[] parts = part.split("/", -1);
			if (parts.length != 2) return null;
			try
			{
				int i = Integer.parseInt(parts[0]), n = Integer.parseInt(parts[1]);
				// Valid only when 1 ≤ i ≤ n ≤ 64, the same bounds the static set uses. For example
				// "0/4", "5/4" and "3/65" all give null.
				return i >= 1 && i <= n && n <= 64 ? new int[]{i, n} : null;
			}
			catch (NumberFormatException invalid) { return null; }
		}
	}

	/**
	 * Keyed by map id in insertion order: file order first, then new photos appended. Replacing an
	 * existing id keeps its place, and `of` reverses this order to put the most recent first.
	 */
	private final Map<Integer, Entry> entries = new LinkedHashMap<>();
	// rows that could not be read, kept verbatim so saving does not lose them
	private final Map<String, Object> unreadable = new LinkedHashMap<>();

    /**
     * Loading happens here, so the album is ready, or marked broken, as soon as it is constructed.
     */
    Album(Path file, Logger logger, AtomicFilesInterface files, PlatformCompatInterface platform) 
	{
        this.file = file;
        this.logger = logger;
        this.files = files;
        this.platform = platform;
        load();
    }

    /**
     * Read album.yml. A file that won't parse is moved aside and saving
     * stays off until the next restart.
     */
    private void load() 
	{
        // With no file yet, the album starts empty with saving allowed, and the first save creates
        // the file.
        if (!Files.exists(file)) 
			return;
        YamlConfiguration yaml = new YamlConfiguration();
        try 
		{
            yaml.load(file.toFile());
        } catch (IOException | InvalidConfigurationException failure) 
		{
			// The timestamp, to the second, gives each failed file its own sidecar name beside the
			// original.
			String aside = file.getFileName() + ".broken-"
							+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
			// Either branch sets broken, which is what stops save. If the move fails, broken names
			// the original file, which stays where it was.
			try { Files.move(file, file.resolveSibling(aside)); broken = aside; }
			catch (IOException moveFailed) { broken = file.getFileName().toString(); }
            logger.severe("album.yml could not be read (" + failure.getMessage()
                + "). It was kept as photos/" + broken + "; new photos are not added to the album until the next restart. Fix that file, rename it back to album.yml and restart.");
            return;
        }
		// Only a file that parsed reaches here, and its rows go into entries or unreadable.
		readRows(yaml);
    }

	/**
	 * The repaired config is obtained before anything is cleared, so if YamlCheck.repaired throws,
	 * the old entries and the broken flag stay as they were. On success, clearing broken turns
	 * saving back on.
	 */
	void reloadRepaired() throws IOException, InvalidConfigurationException
	{ YamlConfiguration verified = YamlCheck.repaired(file, "photos"); entries.clear(); unreadable.clear(); broken = null; readRows(verified); }

	private void readRows(YamlConfiguration yaml) 
	{
        // getConfigurationSection gives null both when the key is absent and when it holds
        // something other than a section.
        ConfigurationSection photos = yaml.getConfigurationSection("photos");
        if (photos == null) 
		{
			// A photos value that is not a section sets broken, so save can never replace that
			// data with an empty album.
			if (yaml.contains("photos")) { broken = file.getFileName().toString(); logger.severe("album.yml: photos must be a section; the file is unchanged and saving is disabled until restart."); return; }
            return; // an album with no photos yet
        }
        for (String key : photos.getKeys(false)) 
		{
            // c is null for a row that isn't a section, and the call on it throws inside the try
            // below, like a non-numeric key or a missing or malformed "by".
            ConfigurationSection c = photos.getConfigurationSection(key);
            // Any RuntimeException while reading a row moves that row, as read, into unreadable.
            // Nested sections are converted into plain maps so save can set them back under the
            // same key.
            try { int map = Integer.parseInt(key); entries.put(map, new Entry(map, UUID.fromString(c.getString("by")),
						c.getString("name", "?"), c.getString("world", ""), c.getString("where", ""),
                    c.getString("date", ""), c.getString("part", ""), c.getString("caption", ""), c.getInt("width"),
					c.getBoolean("shared-location"))); }
			catch (RuntimeException invalid) {Object raw = photos.get(key); unreadable.put(key, raw instanceof ConfigurationSection s ? snapshot(s) : raw); logger.warning("album.yml: invalid photo '" + key + "' is unavailable; its original data is preserved.");}
        }
    }

	/**
	 * Recursively copies a section into nested LinkedHashMaps, keeping key order, so the row no
	 * longer depends on the loaded config.
	 */
	private static Map<String, Object> snapshot(ConfigurationSection section)
	{ Map<String, Object> values = new LinkedHashMap<>(); section.getValues(false).forEach((key, value) -> values.put(key, value instanceof ConfigurationSection nested ? snapshot(nested) : value)); return values; }

    /** Record a photograph and persist. */
    void add(Entry entry) { addAll(List.of(entry)); }

    /** Persist a batch once and tolerate unrelated invalid rows. */
    boolean addAll(List<Entry> added) 
	{
        // A broken album takes nothing, so no photo shows that was never saved. An entry whose id
        // matches an unreadable row is skipped with a warning; any other entry is put, replacing
        // one with the same id in place. The method returns true only if something was put and
        // the save succeeded, so a batch where every entry is skipped returns false without
        // writing.
        if (broken != null) return false;
        boolean changed=false; for (Entry entry:added) { if (unreadable.containsKey(Integer.toString(entry.map()))) { logger.warning("album.yml: refusing to replace invalid photo " + entry.map() + "; repair its data first."); continue; } entries.put(entry.map(), entry); changed=true; }
        return changed&&save();
    }

    private boolean save() 
	{
		// This check is what keeps a file that couldn't be read from ever being overwritten.
		if (broken != null) return false;
        // The file is rebuilt from scratch each time: unreadable rows first, then every entry.
        YamlConfiguration yaml = new YamlConfiguration();
		// Their keys never collide with entries, because load puts each key in only one map and
		// addAll refuses those ids.
		unreadable.forEach((key, value) -> yaml.set("photos." + key, value));
        for (Entry e : entries.values()) 
		{
            String base = "photos." + e.map();
            yaml.set(base + ".by", e.photographer().toString());
            yaml.set(base + ".name", e.name());
            yaml.set(base + ".world", e.world());
            yaml.set(base + ".where", e.where());
            yaml.set(base + ".date", e.date());
            // Optional fields are written only when set, and load's defaults (width 0, shared
            // false, empty part and caption) restore the same values.
            if (e.width() > 0) yaml.set(base + ".width", e.width());
			if (e.sharedLocation()) yaml.set(base + ".shared-location", true);
            if (!e.part().isEmpty()) yaml.set(base + ".part", e.part());
			if (!e.caption().isEmpty()) yaml.set(base + ".caption", e.caption());
        }
        // A write failure is logged and returned as false, which lets caption and shareLocation
        // roll back their in-memory changes.
        try { files.write(file, yaml); return true; } catch (IOException failure) 
		{
            logger.warning("Could not save album.yml: " + failure.getMessage());
			return false;
        }
    }

	/**
	 * Outcomes of caption(): UNAVAILABLE covers both a broken album and a failed save.
	 */
	enum Caption { SAVED, MISSING, NOT_OWNER, INVALID, UNAVAILABLE }
	/**
	 * Checks run in order: album broken, unknown map, not the photographer, then the text itself.
	 * A null or blank text becomes "", which removes the caption on save.
	 */
	Caption caption(int map, UUID player, String text, int maxLength)
	{
		if (broken != null) return Caption.UNAVAILABLE;
		Entry entry = entries.get(map); if (entry == null) return Caption.MISSING;
		if (!entry.photographer().equals(player)) return Caption.NOT_OWNER;
		String value = text == null ? "" : text.strip();
		// Length counts code points, so with maxLength 3, "a😀b" passes although it is four chars.
		// Control characters, § (167) and the line and paragraph separators are rejected.
		if (value.codePointCount(0, value.length()) > maxLength || value.codePoints().anyMatch(c -> Character.isISOControl(c) || c == 167 || c == 0x2028 || c == 0x2029)) return Caption.INVALID;
		// Every map of the photograph gets the same caption. The old entries are kept here so a
		// failed save can put them all back.
		Map<Integer, Entry> before = new LinkedHashMap<>();
		for (int id : set(map))
		{
			// old is never null, because set returns either the map itself, known to exist here,
			// or ids it has already looked up and checked.
			Entry old = entries.get(id); before.put(id, old); entries.put(id, old.caption(value));
		}
		// Restores every tile changed above, so memory matches the file when the save fails.
		if (save()) return Caption.SAVED; entries.putAll(before); return Caption.UNAVAILABLE;
	}

    // ----- the page -------------------------------------------------------

    static final int PAGE_SIZE = 45; // 54 slots, bottom row left for navigation
	/**
	 * broken holds the name of the unreadable file, or null while saving is allowed. When
	 * showLocation is false, entry() hides every location.
	 */
	private String broken; boolean showLocation=true;

	/**
	 * When showLocation is false, this returns a copy with `where` blanked and sharing off. The
	 * chests go through this method, while all() and of() give the stored entries.
	 */
	Entry entry(int map) { Entry stored=entries.get(map); return !showLocation&&stored!=null?new Entry(stored.map(),stored.photographer(),stored.name(),stored.world(),"",stored.date(),stored.part(),stored.caption(),stored.width(),false):stored; }
	/**
	 * Follows the same pattern as caption: only the photographer, and not while broken, may change
	 * it. Every tile is changed, and the old entries are restored if the save fails.
	 */
	boolean shareLocation(UUID owner, int map, boolean share)
	{ Entry photo=entries.get(map); if(photo==null||!photo.photographer().equals(owner)||broken!=null) return false; Map<Integer,Entry> before=new LinkedHashMap<>(); for(int id:set(map)){Entry old=entries.get(id);before.put(id,old);entries.put(id,old.location(share));} if(save())return true; entries.putAll(before); return false; }
	/**
	 * Gives one entry per photograph: each match collapses to tile 1 of its set, and the first one
	 * seen wins, so the result keeps of()'s newest-first order. Example: matching tiles 11, 10 and
	 * 12 of one 3-map photo give a single entry(10).
	 */
	List<Entry> shots(UUID owner,String world,String query){Map<Integer,Entry>s=new LinkedHashMap<>();for(Entry photo:of(owner,world,query)){int first=set(photo.map()).getFirst();s.putIfAbsent(first,entry(first));}return List.copyOf(s.values());}

	/** Every saved photo, read-only. */
	Collection<Entry> all() { return Collections.unmodifiableCollection(entries.values()); }

	/**
	 * Null means the album can be saved. Otherwise it is the file name given in the error.
	 */
	String broken() { return broken; }

	/** Every map id that belongs to the photograph containing {@code map}. */
	List<Integer> set(int map)
	{ Entry entry=entries.get(map); return entry==null?List.of(map):set(entry,entries::get); }

    /** This person's photographs, most recent first. */
    List<Entry> of(UUID player) { return of(player, null); }

    /** This person's photographs on one world (by name), most recent first. */
    List<Entry> of(UUID player, String world) { return of(player, world, null); }

    /** Filter by world and by a case-insensitive caption containing {@code query}, most recent first. */
    List<Entry> of(UUID player, String world, String query)
    {
        // A null or blank query means no caption filter. Locale.ROOT keeps lowercasing independent
        // of the server's locale.
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        // A null world accepts every world, entries with an empty world included, and a named
        // world matches case-insensitively.
        for (Entry entry : entries.values())
            if (entry.photographer().equals(player)
                    && (world == null || entry.world().equalsIgnoreCase(world))
                    && (needle.isEmpty() || entry.caption().toLowerCase(Locale.ROOT).contains(needle))) out.add(entry);
        // Reversing insertion order works as newest-first only because new photos are appended to
        // the LinkedHashMap.
        Collections.reverse(out);
        return out;
    }

	/**
	 * Distinct non-blank world names of this player's photos, sorted in natural String order,
	 * which is case-sensitive.
	 */
	List<String> worlds(UUID player) { return of(player).stream().map(Entry::world).filter(world -> !world.isBlank()).distinct().sorted().toList(); }

    /** The item that shows one photo: a filled map in the chest, with who and when. */
    static ItemStack icon(PlatformCompatInterface platform, MapView view, Entry entry, Lang lang, Player viewer) 
	{
        ItemStack photo = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) photo.getItemMeta();
        meta.setMapView(view);
        // A null entry gets the plain "photo-name" with an empty part, and no lore lines are added
        // below.
        platform.displayName(meta, lang.component(viewer, entry != null && !entry.part().isEmpty() ? "photo-name-part" : "photo-name", "part", entry == null ? "" : entry.tileLabel())
                .decoration(TextDecoration.ITALIC, false));
		List<Component> lore = new ArrayList<>();
		if (entry != null)
		{
			if (!entry.caption().isEmpty()) lore.add(lang.component(viewer, "photo-caption").append(Component.text(entry.caption())).decoration(TextDecoration.ITALIC, false));
			lore.add(lang.component(viewer, "photo-lore", "player", entry.name(), "world", entry.world(), "date", entry.date()).decoration(TextDecoration.ITALIC, false));
			// The location shows only to a known viewer who took the photo or when it is shared,
			// and only when it is not empty. When showLocation is off, entry() has already blanked
			// it.
			if (viewer != null && (entry.sharedLocation() || entry.photographer().equals(viewer.getUniqueId())) && !entry.where().isEmpty()) lore.add(lang.component(viewer, "photo-where", "where", entry.where()).decoration(TextDecoration.ITALIC, false));
		}
        platform.lore(meta, lore);
        photo.setItemMeta(meta);
        return photo;
    }

    // ----- the chest -------------------------------------------------------

	/** How many pages a chest of this many photos needs; never fewer than one. */
    static int pages(int count) { return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE); }

	/** Every map id of the photograph this part belongs to - or just this one, where there's no way of knowing. */
    static List<Integer> set(Entry clicked, IntFunction<Entry> lookup)
    {
        // Relies on the tiles of one photograph having consecutive map ids in part order, so tile
        // i sits at clicked.map() - index + i. Example: map 42 with part "3/4" checks maps 40 to
        // 43 for parts "1/4" to "4/4".
        String[] part = clicked.part().split("/");
        if (part.length != 2) return List.of(clicked.map());
        int index, total;
        try { index = Integer.parseInt(part[0]); total = Integer.parseInt(part[1]); }
		catch (NumberFormatException wrong) { return List.of(clicked.map()); }
		// These are the same bounds as tileNumbers, and the 64 cap also limits the loop below.
		if (index < 1 || index > total || total > 64) return List.of(clicked.map());
        List<Integer> maps = new ArrayList<>();
        for (int i = 1; i <= total; i++)
        {
            Entry other = lookup.apply(clicked.map() - index + i);
			// One missing, foreign or mislabelled neighbour drops back to the clicked map alone,
			// so a partial set is never returned.
			if (other == null || !other.photographer().equals(clicked.photographer())
                    || !other.part().equals(i + "/" + total)) return List.of(clicked.map());
            maps.add(other.map());
        }
        // The list is in part order, so getFirst() is tile 1; shots and the gallery lookup depend
        // on that.
        return maps;
    }

    /** The chest itself: this player's photographs, forty-five slots of filled maps plus navigation. */
    Inventory menu(Lang lang, Player player, int page, Gallery gallery, String world) { return menu(lang, player, page, gallery, world, null); }
	/**
	 * Defaults to no postcard or caption hints and, in the longest overload, an empty price.
	 */
	Inventory menu(Lang lang, Player player, int page, Gallery gallery, String world, String query)
	{ return menu(lang, player, page, gallery, world, query, false, false); }
	Inventory menu(Lang lang, Player player, int page, Gallery gallery, String world, String query, boolean postcards, boolean captions)
	{ return menu(lang, player, page, gallery, world, query, postcards, captions, n -> Component.empty()); }
	Inventory menu(Lang lang, Player player, int page, Gallery gallery, String world, String query, boolean postcards, boolean captions, IntFunction<Component> price)
	{
		// The Holder keeps world and query so reopen can rebuild the same filtered view later.
		Holder holder = new Holder(); holder.platform=platform; holder.world = world; holder.query = query;
        List<Entry> mine = shots(player.getUniqueId(), world, query);
		// pages is at least 1, so the clamp bounds stay valid even for an empty album. Example: 46
		// photos give 2 pages, and a request for page 5 shows page index 1, holding only the 46th
		// photo.
		int pages = pages(mine.size()); holder.page = Math.clamp(page, 0, pages - 1);
        // Title precedence runs search, then world filter, then several pages, then the plain
        // title.
        Component title = query != null
                ? lang.component(player, "album-title-search", "count", Integer.toString(mine.size()), "page", Integer.toString(holder.page + 1), "pages", Integer.toString(pages))
                : world != null
                ? lang.component(player, "album-title-world", "world", world, "count", Integer.toString(mine.size()), "page", Integer.toString(holder.page + 1), "pages", Integer.toString(pages))
                : pages > 1
                ? lang.component(player, "album-title-page", "count", Integer.toString(mine.size()), "page", Integer.toString(holder.page + 1), "pages", Integer.toString(pages))
                : lang.component(player, "album-title", "count", Integer.toString(mine.size()));
		Inventory inventory = platform.createInventory(holder, 54, title); holder.inventory=inventory;
		// Photos fill the slots in order; the slot index is holder.maps.size(), so a skipped map
		// leaves no gap and maps stays aligned with the slots.
		for (Entry entry : mine.subList(holder.page * PAGE_SIZE, Math.min(mine.size(), (holder.page + 1) * PAGE_SIZE)))
		{
			// Bukkit.getMap gives null for an unknown id, and such photos are left out of the
			// chest.
			MapView view = Bukkit.getMap(entry.map()); if (view == null) continue;
			ItemStack icon = icon(platform, view, entry, lang, player); int maps = set(entry, entries::get).size();
			platform.editMeta(icon, meta ->
			{
				// Builds on the lore icon() already wrote, copying it because it may be null.
				List<Component> lore=platform.lore(meta)==null?new ArrayList<>():new ArrayList<>(platform.lore(meta));
				if (captions) lore.add(lang.component(player,"album-caption-key").decoration(TextDecoration.ITALIC,false));
				lore.add(lang.component(player,"album-reprint").append(Component.space()).append(price.apply(1)).decoration(TextDecoration.ITALIC,false));
				if (postcards) lore.add(lang.component(player,"album-postcard-key").decoration(TextDecoration.ITALIC,false));
				if (maps>1) lore.add(lang.component(player,"tile-browser"));
				// The whole-set price is spliced into the translation's "◊" placeholder as a
				// component.
				if (maps>1) lore.add(lang.component(player,"album-reprint-all","maps","◊").replaceText(change->change.matchLiteral("◊").replacement(price.apply(maps))).decoration(TextDecoration.ITALIC,false));
				if (gallery != null)
				{
					// Gallery exhibits are looked up by the photograph's first map id.
					Gallery.Exhibit exhibit = gallery.exhibit(set(entry.map()).getFirst());
					lore.add((exhibit == null ? lang.component(player, "album-publish")
							: lang.component(player, "album-published", "likes", Integer.toString(exhibit.likes.size())))
							.decoration(TextDecoration.ITALIC, false));
				}
				platform.lore(meta, lore);
			});
			// Clicks maps a slot back to its map id through holder.maps.
			inventory.setItem(holder.maps.size(), icon); holder.maps.add(entry.map());
        }
		if (pages > 1)
		{
			// Arrow labels are 1-based: the previous page number is holder.page, and the next is
			// holder.page + 2.
			if (holder.page > 0) inventory.setItem(45, arrow(platform, lang.component(player, "album-previous", "page", Integer.toString(holder.page))));
			if (holder.page < pages - 1) inventory.setItem(53, arrow(platform, lang.component(player, "album-next", "page", Integer.toString(holder.page + 2))));
		}
        return inventory;
    }

	/** Buttons along the bottom row of the album chest. */
	void footer(Inventory inventory, SnapshotPlugin plugin, Lang lang, Player player)
	{
        // Works only on an inventory made by menu, because of the Holder cast. back reopens the
        // same page with the same filters. Buttons use slots 46 to 51, between the paging arrows.
        Holder holder=(Holder)inventory.getHolder(); Runnable back=()->holder.reopen(plugin,player,holder.page);
        holder.button(46,Material.COMPASS,lang.component(player,"qol.community"),()->plugin.community(player));
        holder.button(47,Material.GRASS_BLOCK,lang.component(player,"panel.world"),()->plugin.pickAlbumWorld(player,holder.query,back));
        if(SnapshotPlugin.enabled(plugin,Feature.SEARCH))holder.button(48,Material.SPYGLASS,lang.component(player,"panel.search"),()->plugin.searchAlbum(player,holder.world,holder.query,back));
        // Offered only while a world or search filter applies, and it reopens page 0 unfiltered.
        if(holder.world!=null||holder.query!=null)holder.button(49,Material.MILK_BUCKET,lang.component(player,"qol.clear"),()->plugin.openAlbum(player,0));
        // postcardsOn is checked again at click time, since it may have changed after the chest
        // opened.
        if(plugin.postcardsOn(player))holder.button(50,Material.PAPER,lang.component(player,"qol.collect","count",plugin.waitingPostcards(player)),()->{if(plugin.postcardsOn(player))plugin.collectPostcards(player,true);back.run();});
        if(plugin.activeContest())holder.button(51,Material.GOLD_INGOT,Component.text(plugin.contestTitle(player)),()->plugin.openContest(player));
	}

	/** Pick a world to filter the album by, a page at a time. */
	void worldPicker(SnapshotPlugin plugin,Lang lang,Player player,String query,Runnable back,int requested)
	{
		// Clamped like menu, so an out-of-range page request shows the nearest page.
		List<String> worlds=worlds(player.getUniqueId()); int page=Math.clamp(requested,0,pages(worlds.size())-1);
		Holder holder=new Holder(); holder.platform=platform; holder.inventory=platform.createInventory(holder,54,lang.component(player,"panel.world"));
		// Example: with 50 worlds, page 1 puts worlds 45 to 49 in slots 0 to 4. Each button opens
		// page 0 filtered to its world and keeps the current query.
		for(int i=page*PAGE_SIZE;i<Math.min(worlds.size(),(page+1)*PAGE_SIZE);i++){String name=worlds.get(i);holder.button(i%PAGE_SIZE,Material.GRASS_BLOCK,Component.text(name),()->plugin.openAlbum(player,0,name,query));}
		// Paging rebuilds the picker with the same back action, so Back always returns to where
		// the picker was opened.
		if(page>0)holder.button(45,Material.ARROW,lang.component(player,"collections.previous"),()->worldPicker(plugin,lang,player,query,back,page-1));
		holder.button(49,Material.ARROW,lang.component(player,"contest.back"),back);
		if(page+1<pages(worlds.size()))holder.button(53,Material.ARROW,lang.component(player,"collections.next"),()->worldPicker(plugin,lang,player,query,back,page+1));
		player.openInventory(holder.inventory);
	}

	/**
	 * The arrow item only shows the page change. Clicks finds paging by slot 45 or 53 holding an
	 * item.
	 */
	static ItemStack arrow(PlatformCompatInterface platform, Component name) 
	{
        ItemStack arrow = new ItemStack(Material.ARROW);
        platform.editMeta(arrow, meta -> platform.displayName(meta,
				name.decoration(TextDecoration.ITALIC, false)));
        return arrow;
    }

	void tiles(SnapshotPlugin plugin,Lang lang,Player player,int map,int page,Runnable back)
	{
		// Only the photographer may browse the tiles, and entry() applies the showLocation
		// setting.
		Entry photo=entry(map); if(photo==null||!photo.photographer().equals(player.getUniqueId()))return;
		// tilePicker makes Clicks accept only plain left clicks here.
		List<Integer> ids=set(map);Holder h=new Holder();h.tilePicker=true;h.platform=platform;h.inventory=platform.createInventory(h,54,lang.component(player,"photo-name"));
		// Each tile sits at slot i%PAGE_SIZE and reprints that single map. A tile with no MapView
		// leaves its slot empty. Back is at 49 and the paging arrows at 45 and 53.
		for(int i=page*PAGE_SIZE;i<Math.min(ids.size(),(page+1)*PAGE_SIZE);i++){int id=ids.get(i);MapView v=Bukkit.getMap(id);if(v!=null){h.inventory.setItem(i%PAGE_SIZE,icon(platform,v,entry(id),lang,player));h.actions.put(i%PAGE_SIZE,()->plugin.reprint(player,id,false));}}h.button(49,Material.ARROW,lang.component(player,"collections.back"),back);if(page>0)h.button(45,Material.ARROW,lang.component(player,"collections.previous"),()->tiles(plugin,lang,player,map,page-1,back));if((page+1)*PAGE_SIZE<ids.size())h.button(53,Material.ARROW,lang.component(player,"collections.next"),()->tiles(plugin,lang,player,map,page+1,back));player.openInventory(h.inventory);
	}

	/**
	 * Marks a chest as the album's own and carries its state: maps holds the photo ids in slot
	 * order from 0, and actions maps button slots to what they run.
	 */
	private static final class Holder implements InventoryHolder 
	{
        private Inventory inventory; private int page;
		private boolean tilePicker; PlatformCompatInterface platform; private final List<Integer> maps = new ArrayList<>(); final Map<Integer,Runnable>actions=new HashMap<>();
		private String world; private String query;
		/**
		 * inventory must be set before button is called, since the item is placed into it
		 * directly.
		 */
		void button(int slot,Material material,Component label,Runnable action){ItemStack item=new ItemStack(material);platform.editMeta(item,meta->platform.displayName(meta,label.decoration(TextDecoration.ITALIC,false)));inventory.setItem(slot,item);actions.put(slot,action);}
		/**
		 * Reopens with the same world and query filter, using the four-argument overload only when
		 * there is a query.
		 */
		void reopen(SnapshotPlugin plugin,Player player,int page){if(query==null)plugin.openAlbum(player,page,world);else plugin.openAlbum(player,page,world,query);}
		@Override public Inventory getInventory() { return inventory; }
    }

    /** Clicks in the album chests: buttons, reprints, postcards, captions and publishing. */
	static final class Clicks implements Listener
	{
		private final SnapshotPlugin plugin; private final InventoryCompatInterface inventories;
		Clicks(SnapshotPlugin plugin, InventoryCompatInterface inventories) { this.plugin = plugin; this.inventories = inventories; }
		/**
		 * Every click is cancelled while an album chest is the top inventory, clicks in the
		 * player's own inventory too, so no item can be moved in or out.
		 */
		@EventHandler public void onClick(InventoryClickEvent event)
		{
			if (!(inventories.top(event.getView()).getHolder() instanceof Holder holder)) return;
			event.setCancelled(true);
			// After cancelling, only a click inside the chest by a player goes further.
			if (event.getClickedInventory() != inventories.top(event.getView())
					|| !(event.getWhoClicked() instanceof Player player)) return;
			// Slots 45 and 53 page only when they hold an arrow, and menu clamps any page that
			// reopen asks for.
			int slot = event.getSlot();
			// Registered buttons take priority over photo slots. Each action runs through the
			// scheduler on a later tick rather than inside this handler.
			Runnable action = holder.actions.get(slot);
			if (action != null)
			{ if (holder.tilePicker && event.getClick() != ClickType.LEFT) return; Bukkit.getScheduler().runTask(plugin.host, action); return; }
			// A photo slot acts by click type: shift-right opens the tile browser, drop makes a
			// postcard, control-drop edits the caption, and right publishes. Left and shift-left
			// reprint, passing whether shift was held. The drop branches copy the page before
			// deferring, so reopen returns to that page.
			if (slot >= 0 && slot < holder.maps.size() && event.getClick() == ClickType.SHIFT_RIGHT)
			{ int map = holder.maps.get(slot); Bukkit.getScheduler().runTask(plugin.host,()->plugin.tiles(player,map,0,()->holder.reopen(plugin,player,holder.page))); }
			else if (slot >= 0 && slot < holder.maps.size() && event.getClick() == ClickType.DROP && plugin.postcardsOn(player))
			{ int map=holder.maps.get(slot), page=holder.page; Bukkit.getScheduler().runTask(plugin.host,()->plugin.postcardFromChest(player,map,()->holder.reopen(plugin,player,page))); }
			else if (slot >= 0 && slot < holder.maps.size() && event.getClick() == ClickType.CONTROL_DROP && plugin.captionsOn())
			{ int map=holder.maps.get(slot), page=holder.page; Bukkit.getScheduler().runTask(plugin.host,()->plugin.captionFromChest(player,map,()->holder.reopen(plugin,player,page))); }
			else if (slot >= 0 && slot < holder.maps.size() && event.getClick() == ClickType.RIGHT && plugin.galleryOn(player))
				Bukkit.getScheduler().runTask(plugin.host, () ->
						plugin.chestPublish(player, holder.maps.get(slot), () -> holder.reopen(plugin, player, holder.page)));
			else if (slot >= 0 && slot < holder.maps.size()
                    && (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT))
				plugin.reprint(player, holder.maps.get(slot), event.isShiftClick());
			else if (slot == 45 && event.getCurrentItem() != null)
				holder.reopen(plugin, player, holder.page - 1);
			else if (slot == 53 && event.getCurrentItem() != null)
				holder.reopen(plugin, player, holder.page + 1);
		}
		/**
		 * Drags raise their own event, so they are cancelled separately to keep items out of album
		 * chests.
		 */
		@EventHandler public void onDrag(InventoryDragEvent event)
		{ if (inventories.top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true); }
	}
}
