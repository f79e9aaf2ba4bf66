/*
 * Runs the photo-collections feature through a text command and 54-slot chest menus: a list of
 * visible collections, one collection's photos, its reader list and a photo picker. Each menu
 * entry point first asks plugin.openPanel and builds the chest only when that returns false. Every
 * chest gets a fresh Holder that records a click action per control slot, or a map id per photo
 * slot, plus the collection and page shown. The click listener dispatches from that Holder, and
 * text input and confirmations go through core dialogs that call back here later.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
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

final class CollectionsMenu implements Listener {
    private final SnapshotPlugin plugin; private final API core; final PhotoCollections data; private final Lang lang;
    CollectionsMenu(SnapshotPlugin plugin, API core, PhotoCollections data, Lang lang) { this.plugin = plugin; this.core = core; this.data = data; this.lang = lang; }

    /**
     * Gate checked on entry and again inside every deferred callback, because a dialog answer can
     * arrive after the feature is disabled, the player leaves or loses permission.
     */
    private boolean allowed(Player p) { return SnapshotPlugin.enabled(plugin, Feature.COLLECTIONS) && p.isOnline() && p.hasPermission("vystormsnapshot.use"); }
    /**
     * Message key comes from the enum constant, e.g. MISSING sends "collections.result-missing".
     */
    private void result(Player p, PhotoCollections.Result r) { lang.send(p, "collections.result-" + r.name().toLowerCase(Locale.ROOT)); }
    void prompt(Player p, String key, String initial, Consumer<String> response) { prompt(p, key, initial, response, () -> list(p, 0)); }
    /**
     * Closes the chest before opening the dialog; the response is dropped unless allowed still
     * holds when it arrives, and allowed is also passed to the dialog service.
     */
    void prompt(Player p, String key, String initial, Consumer<String> response, Runnable back) { p.closeInventory(); core.dialogs().prompt(plugin.host, p, lang.ref("collections.title"), lang.ref("collections." + key), initial, text -> { if (allowed(p)) response.accept(text); }, back, this::allowed); }

    /**
     * Order here is the order suggestions are returned in.
     */
    static final List<String> ACTIONS = List.of("create", "open", "add", "title", "share", "unshare", "delete");

    /** Suggests the action words matching the typed prefix.
     *  Once the input ends in whitespace, nothing is suggested. */
    static List<String> suggestActions(String prefix) {
        String typed = prefix == null ? "" : prefix;
        // Only trailing whitespace counts, so "open " gives an empty list while an empty prefix
        // falls through and matches all seven actions.
        if (!typed.isEmpty() && typed.stripTrailing().length() != typed.length()) return List.of();
        String lower = typed.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive on the input only, e.g. "Sh" becomes "sh" and yields just
        // "share"; "unshare" does not match it.
        return ACTIONS.stream().filter(a -> a.startsWith(lower)).toList();
    }

    void command(Player p, String input) {
        if (!allowed(p)) return;
        if (input == null || input.isBlank()) { list(p, 0); return; }
        // At most three parts, so a title keeps its spaces: "title trip My summer trip" gives
        // ["title", "trip", "My summer trip"].
        String[] args = input.strip().split("\\s+", 3);
        // create is handled only with exactly two tokens; "create a b" falls through, looks up an
        // owned collection "a" and ends in MISSING or the usage message.
        if (args[0].equalsIgnoreCase("create") && args.length == 2) { create(p, args[1]); list(p, 0); return; }
        if (args.length < 2) { lang.send(p, "collections.usage"); return; }
        // Every other action names the collection by the second token among the player's own
        // collections, so shared collections can't be addressed here.
        PhotoCollections.Collection c = data.own(p.getUniqueId(), args[1]);
        if (c == null) { result(p, PhotoCollections.Result.MISSING); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "open" -> open(p, c.id(), 0);
            case "add" -> addHeld(p, c.id());
            case "title" -> { if (args.length == 3) result(p, data.title(p.getUniqueId(), c.id(), args[2])); else lang.send(p, "collections.usage"); }
            case "share", "unshare" -> {
                if (args.length != 3) { lang.send(p, "collections.usage"); return; }
                // Only players the platform has cached resolve; anyone else gets "unknown-player".
                OfflinePlayer target = core.compat().platform().getOfflinePlayerIfCached(args[2]);
                if (target == null) lang.send(p, "unknown-player");
                else result(p, data.share(p.getUniqueId(), c.id(), target.getUniqueId(), args[0].equalsIgnoreCase("share")));
            }
            case "delete" -> confirmDelete(p, c.id(), 0);
            default -> lang.send(p, "collections.usage");
        }
    }

    void list(Player p, int page) {
        if (plugin.openPanel(p, "collections", page, null, null, null, null, false)) return;
        listChest(p, page);
    }

    void listChest(Player p, int page) {
        if (!allowed(p)) return;
        List<PhotoCollections.Collection> visible = data.visible(p.getUniqueId());
        // Clamps to the last page of 45: 45 collections give max page 0, 46 give max page 1, and
        // an empty list still allows page 0.
        int pageIndex = Math.clamp(page, 0, Math.max(0, (visible.size() - 1) / Album.PAGE_SIZE));
        Holder h = holder(p, lang.component(p, "collections.title"));
        // Slots 0–44 hold the page's entries; i % 45 maps list index 90 on page 2 to slot 0.
        for (int i = pageIndex * Album.PAGE_SIZE; i < Math.min(visible.size(), (pageIndex + 1) * Album.PAGE_SIZE); i++) {
            PhotoCollections.Collection c = visible.get(i);
            Component summary = lang.component(p, "collections.summary", "count", c.photos().size(), "name", c.name());
            // Collections owned by someone else get an extra lore line naming the owner, falling
            // back to the UUID text when the server has no name for it.
            ItemStack icon = c.owner().equals(p.getUniqueId())
                    ? item(Material.BOOK, Component.text(c.title()), summary)
                    : item(Material.BOOK, Component.text(c.title()), summary, lang.component(p, "shared-by", "player", Optional.ofNullable(Bukkit.getOfflinePlayer(c.owner()).getName()).orElse(c.owner().toString())));
            h.set(i % Album.PAGE_SIZE, icon, who -> open(who, c.id(), 0));
        }
        h.set(49, item(p, Material.WRITABLE_BOOK, "create"),
                who -> prompt(who, "name-prompt", "", text -> { create(who, text); list(who, pageIndex); }, () -> list(who, pageIndex)));
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> list(who, pageIndex - 1));
        // Next appears only while entries remain past this page: with 90 collections page 0 shows
        // it (45 < 90), page 1 does not (90 < 90 is false).
        if ((pageIndex + 1) * Album.PAGE_SIZE < visible.size()) h.set(53, item(p, Material.ARROW, "next"), who -> list(who, pageIndex + 1));
        p.openInventory(h.inventory);
    }

    void open(Player p, UUID id, int page) {
        if (plugin.openPanel(p, "collection", page, null, null, id, null, false)) return;
        openChest(p, id, page);
    }

    void openChest(Player p, UUID id, int page) {
        if (!allowed(p)) return;
        PhotoCollections.Collection c = data.get(id);
        // Missing or non-visible collections close whatever chest is open, so a stale button can't
        // leave a view up.
        if (c == null || !c.visible(p.getUniqueId())) { result(p, PhotoCollections.Result.DENIED); p.closeInventory(); return; }
        int pageIndex = Math.clamp(page, 0, Math.max(0, (c.photos().size() - 1) / Album.PAGE_SIZE));
        Holder h = holder(p, Component.text(c.title()));
        // Stored on the Holder so click can revalidate photo slots and reopen this same page after
        // a removal.
        h.collection = id; h.page = pageIndex;
        for (int i = pageIndex * Album.PAGE_SIZE; i < Math.min(c.photos().size(), (pageIndex + 1) * Album.PAGE_SIZE); i++) {
            int map = c.photos().get(i);
            Album.Entry entry = plugin.albumEntry(map); MapView view = Bukkit.getMap(map);
            // A photo is shown only if its album entry exists, was taken by the collection owner
            // and its map still exists; otherwise its slot stays empty but still uses its
            // position.
            if (entry != null && entry.photographer().equals(c.owner()) && view != null) {
                ItemStack icon = Album.icon(core.compat().platform(), view, entry, lang, p);
                core.compat().platform().editMeta(icon, meta -> {
                    // Copies the icon's lore into a mutable list, treating null as empty, before
                    // appending the owner/reader hint.
                    List<Component> lore = new ArrayList<>(Optional.ofNullable(core.compat().platform().lore(meta)).orElse(List.of()));
                    lore.add(lang.component(p, c.owner().equals(p.getUniqueId()) ? "collections.photo-owner" : "collections.photo-reader"));
                    core.compat().platform().lore(meta, lore);
                });
                // Photo slots go into maps instead of actions, so click handles them through the
                // photo branch and never as buttons.
                int slot = i % Album.PAGE_SIZE; h.maps.put(slot, map); h.inventory.setItem(slot, icon);
            }
        }
        h.set(48, item(p, Material.BOOK, "back"), who -> list(who, 0));
        // Controls at slots 46, 47, 49, 50 and 51 are built only for the owner.
        if (c.owner().equals(p.getUniqueId())) {
            h.set(46, item(p, Material.PAPER, "add-held"), who -> { addHeld(who, id); open(who, id, pageIndex); });
            h.set(49, item(p, Material.NAME_TAG, "rename"), who -> prompt(who, "title-prompt", c.title(), text -> { result(who, data.title(who.getUniqueId(), id, text)); open(who, id, pageIndex); }, () -> open(who, id, pageIndex)));
            h.set(50, item(p, Material.PLAYER_HEAD, "sharing"), who -> sharing(who, id));
            h.set(51, item(p, Material.BARRIER, "delete"), who -> confirmDelete(who, id, pageIndex));
            // Picking starts on page 0 with an empty selection and remembers pageIndex so Back and
            // Save return here.
            h.set(47, item(Material.MAP, lang.component(p, "select-photos")), who -> select(who, id, 0, pageIndex, new LinkedHashSet<>()));
        }
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> open(who, id, pageIndex - 1));
        if ((pageIndex + 1) * Album.PAGE_SIZE < c.photos().size()) h.set(53, item(p, Material.ARROW, "next"), who -> open(who, id, pageIndex + 1));
        p.openInventory(h.inventory);
    }

    void sharing(Player p, UUID id) {
        if (plugin.openPanel(p, "sharing", 0, null, null, id, null, false)) return;
        sharingChest(p, id);
    }

    void sharingChest(Player p, UUID id) {
        PhotoCollections.Collection c = data.get(id);
        // Non-owners and missing collections get no menu and no message.
        if (!allowed(p) || c == null || !c.owner().equals(p.getUniqueId())) return;
        Holder h = holder(p, lang.component(p, "collections.sharing"));
        int slot = 0;
        // Readers are sorted by UUID so each reader keeps the same slot between refreshes; slots
        // fill upward from 0.
        for (UUID reader : c.readers().stream().sorted().toList()) {
            String name = Optional.ofNullable(Bukkit.getOfflinePlayer(reader).getName()).orElse(reader.toString());
            // Clicking a reader's head revokes that reader and redraws the menu.
            h.set(slot++, item(Material.PLAYER_HEAD, Component.text(name), lang.component(p, "collections.revoke")), who -> { result(who, data.share(who.getUniqueId(), id, reader, false)); sharing(who, id); });
        }
        // Uses the four-argument prompt, so cancelling returns to collection list page 0 rather
        // than to this menu.
        h.set(49, item(p, Material.EMERALD, "share"), who -> prompt(who, "player-prompt", "", entered -> {
            if (entered == null) return;
            OfflinePlayer target = core.compat().platform().getOfflinePlayerIfCached(entered.strip());
            if (target == null) lang.send(who, "unknown-player"); else result(who, data.share(who.getUniqueId(), id, target.getUniqueId(), true));
            sharing(who, id);
        }));
        // Back always returns to the collection's first page.
        h.set(45, item(p, Material.ARROW, "back"), who -> open(who, id, 0));
        p.openInventory(h.inventory);
    }

    private void confirmDelete(Player p, UUID id, int page) {
        p.closeInventory();
        // Confirm rechecks allowed before deleting and then shows list page 0; cancel reopens the
        // collection at the page it came from.
        core.dialogs().confirm(plugin.host, p, lang.ref("collections.delete"), lang.ref("collections.delete-confirm"), () -> { if (allowed(p)) { result(p, data.delete(p.getUniqueId(), id)); list(p, 0); } }, () -> open(p, id, page), this::allowed);
    }

    void create(Player p, String name) {
        PhotoCollections.Result change = data.create(p.getUniqueId(), name);
        // INVALID gets its own name error; every other result goes through the generic result
        // message.
        if (change == PhotoCollections.Result.INVALID) lang.send(p, "name-error"); else result(p, change);
    }

    void select(Player p, UUID id, int page, int origin, Set<Integer> selected) {
        // Only the owner may pick photos; others get nothing.
        PhotoCollections.Collection c = data.get(id); if (!allowed(p) || c == null || !c.owner().equals(p.getUniqueId())) return;
        // Candidates are the player's own shots, not the collection's photos.
        List<Album.Entry> photos = plugin.ownShots(p); Holder h = holder(p, lang.component(p, "select-photos"));
        int pageIndex = Math.clamp(page, 0, Math.max(0, (photos.size() - 1) / Album.PAGE_SIZE));
        for (int i = pageIndex * Album.PAGE_SIZE; i < Math.min(photos.size(), (pageIndex + 1) * Album.PAGE_SIZE); i++) {
            Album.Entry photo = photos.get(i); int map = photo.map();
            // A check mark means either picked in this session or already in the collection.
            String mark = selected.contains(map) || c.photos().contains(map) ? "✓ " : "";
            // Toggles only photos not yet in the collection: map 7 unpicked is added, clicked
            // again it is removed, and a map already in the collection is left unchanged. The same
            // Set is passed to every redraw, so picks survive paging.
            h.set(i % Album.PAGE_SIZE, item(Material.FILLED_MAP, Component.text(mark + "#" + map + " " + photo.caption())), who -> { if (!selected.remove(map) && !c.photos().contains(map)) selected.add(map); select(who, id, pageIndex, origin, selected); });
        }
        // Back discards the pending selection.
        h.set(48, item(p, Material.ARROW, "back"), who -> open(who, id, origin));
        h.set(49, item(Material.EMERALD, lang.component(p, "save-selection", "count", selected.size())), who -> {
            // Saves only if every picked map still has an album entry taken by the clicker;
            // otherwise nothing is saved and the collection just reopens. An empty selection
            // passes allMatch and is still sent to addPhotos.
            if (selected.stream().allMatch(photoMap -> plugin.albumEntry(photoMap) != null && plugin.albumEntry(photoMap).photographer().equals(who.getUniqueId()))) result(who, data.addPhotos(who.getUniqueId(), id, selected));
            open(who, id, origin);
        });
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> select(who, id, pageIndex - 1, origin, selected));
        if ((pageIndex + 1) * Album.PAGE_SIZE < photos.size()) h.set(53, item(p, Material.ARROW, "next"), who -> select(who, id, pageIndex + 1, origin, selected));
        p.openInventory(h.inventory);
    }

    void addHeld(Player p, UUID id) { addHeld(p, id, p.getInventory().getItemInMainHand()); }

    void addHeld(Player p, UUID id, ItemStack held) {
        // The held item must carry map meta with a map view, else INVALID.
        if (held == null || !(held.getItemMeta() instanceof MapMeta map) || !map.hasMapView() || map.getMapView() == null) { result(p, PhotoCollections.Result.INVALID); return; }
        // Resolves the held map id through photoSet and uses that set's first map id for both
        // lookup and storage.
        int first = plugin.photoSet(map.getMapView().getId()).getFirst();
        Album.Entry photo = plugin.albumEntry(first);
        if (photo == null) { result(p, PhotoCollections.Result.MISSING); return; }
        // Passes the photographer so the data layer can check it; true means add.
        result(p, data.photo(p.getUniqueId(), id, first, photo.photographer(), true));
    }

    private ItemStack item(Player p, Material material, String key) { return item(material, lang.component(p, "collections." + key)); }
    private ItemStack item(Material material, Component title, Component... lore) {
        PlatformCompatInterface platform = core.compat().platform();
        // Italic is switched off on the title; no lore arguments give an empty lore list.
        ItemStack item = new ItemStack(material); platform.editMeta(item, meta -> { platform.displayName(meta, title.decoration(TextDecoration.ITALIC, false)); platform.lore(meta, Arrays.asList(lore)); }); return item;
    }
    /**
     * The Holder owns the 54-slot inventory, which is how click and drag recognise these menus.
     */
    private Holder holder(Player p, Component title) { Holder h = new Holder(p.getUniqueId()); h.inventory = core.compat().platform().createInventory(h, 54, title); return h; }
    @EventHandler public void click(InventoryClickEvent event) {
        // Any click, in either inventory, is cancelled while one of these menus is on top, so
        // items can never be moved in or out.
        if (!(core.compat().inventory().top(event.getView()).getHolder() instanceof Holder h)) return; event.setCancelled(true);
        // Only the player the menu was built for, clicking inside the menu itself, gets past this
        // point.
        if (!(event.getWhoClicked() instanceof Player p) || !allowed(p) || !h.viewer.equals(p.getUniqueId()) || event.getClickedInventory() != h.inventory) return;
        int slot = event.getSlot(); Integer map = h.maps.get(slot);
        if (map != null) {
            PhotoCollections.Collection c = data.get(h.collection); Album.Entry photo = plugin.albumEntry(map);
            // Rechecks visibility, membership and photographer because the collection may have
            // changed since the chest was drawn.
            if (c == null || !c.visible(p.getUniqueId()) || !c.photos().contains(map) || photo == null || !photo.photographer().equals(c.owner())) { result(p, PhotoCollections.Result.DENIED); p.closeInventory(); return; }
            // Shift-click by the owner removes the photo (false) and reopens the same page; any
            // other click, or a non-owner, goes to reprint.
            if (event.isShiftClick() && c.owner().equals(p.getUniqueId())) { result(p, data.photo(p.getUniqueId(), c.id(), map, photo.photographer(), false)); open(p, c.id(), h.page); }
            else plugin.reprint(p, map, true);
            return;
        }
        // Buttons fire only on a plain left click.
        Consumer<Player> action = h.actions.get(slot); if (action != null && event.getClick() == ClickType.LEFT) action.accept(p);
    }
    /**
     * Drags are cancelled for the same reason as clicks.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (core.compat().inventory().top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true); }

    private static final class Holder implements InventoryHolder {
        /**
         * actions and maps are keyed by slot; collection and page are set only for collection
         * views.
         */
        final UUID viewer; final Map<Integer, Consumer<Player>> actions = new HashMap<>(); final Map<Integer, Integer> maps = new HashMap<>(); Inventory inventory; UUID collection; int page;
        Holder(UUID viewer) { this.viewer = viewer; }
        /**
         * Needs inventory assigned first, which holder() does before returning.
         */
        void set(int slot, ItemStack item, Consumer<Player> action) { inventory.setItem(slot, item); actions.put(slot, action); }
        @Override public Inventory getInventory() { return inventory; }
    }
}
