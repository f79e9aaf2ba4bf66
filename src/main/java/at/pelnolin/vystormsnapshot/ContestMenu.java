/*
 * Builds the two 54-slot contest chests and turns clicks in them into plugin actions. entries lays
 * out the ranked entries of the running contest, 45 per page, with vote lore, a writable book at
 * slot 49 and page arrows at slots 45 and 53. picker does the same for the viewer's own exhibits,
 * with a back arrow at slot 49. Both record the map id of every filled slot in a Holder, which the
 * Clicks listener reads later to map a slot to an action. Clicks cancels every click and drag in
 * these chests and runs the action on the next tick, where the plugin reopens a chest.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

/**
 * The 54-slot picture chests of photo contests: the entry overview and the personal picker
 * for choosing which exhibit to enter.
 */
final class ContestMenu {

    private ContestMenu() {}

    /** Picture-chest holder; {@code picker} selects the exhibit picker instead of the entries. */
    static final class Holder implements InventoryHolder {
        /**
         * Decides whether a slot click enters or votes, and whether slot 49 goes back or opens the
         * picker.
         */
        final boolean picker;
        final int page;
        final int pages;
        /** Exhibit map id per slot 0-44 of the current page. */
        final List<Integer> maps = new ArrayList<>();
        /**
         * Assigned only after createInventory, which needs the holder first, so it is null until
         * the chest exists.
         */
        Inventory inventory;

        Holder(boolean picker, int requested, int total) {
            this.picker = picker;
            this.pages = Album.pages(total);
            // A stale page number lands on the nearest real page: with 3 pages from Album.pages, a
            // request for 5 shows page 2 and a request for -1 shows page 0.
            this.page = Math.clamp(requested, 0, pages - 1);
        }

        /** The entries shown on the current page. */
        <T> List<T> slice(List<T> all) {
            // Page 2 starts at entry 90; with 100 entries it shows entries 90 to 99, and the end
            // is capped at the list size.
            int from = page * Album.PAGE_SIZE;
            return all.subList(from, Math.min(from + Album.PAGE_SIZE, all.size()));
        }

        /** Page arrows in the bottom row, shown only where there is a page to go to. */
        void arrows(PlatformCompatInterface platform, Lang lang, Player viewer) {
            // Labels are 1-based while page is 0-based, so on page index 2 the previous arrow
            // reads 2 and the next arrow reads 4.
            if (page > 0) {
                inventory.setItem(45, Album.arrow(platform, lang.component(viewer, "album-previous", "page", page)));
            }
            if (page + 1 < pages) {
                inventory.setItem(53, Album.arrow(platform, lang.component(viewer, "album-next",
                        "page", page + 2)));
            }
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * The contest chest: all entries with votes and an enter button.
     */
    static Inventory entries(PlatformCompatInterface platform, SnapshotPlugin plugin, Lang lang, Player viewer,
                             PhotoContest contest, int page) {
        // The ranking order sets the slot order, so the leading entries fill the first slots of
        // page 0.
        List<PhotoContest.Entry> ranking = contest.ranking();
        Holder holder = new Holder(false, page, ranking.size());
        long now = System.currentTimeMillis();
        // Rounds the remaining time up to whole minutes: 60,001 ms gives (60,001 + 59,999) /
        // 60,000 = 2, and exactly 60,000 ms gives 1. An ended contest gives 0 instead of a
        // negative count.
        long minutes = Math.max(0, (contest.ends() - now + 59_999) / 60_000);
        Inventory inventory = platform.createInventory(holder, 54, lang.component(viewer,
                "contest.title", "theme", contest.theme(), "time", SnapshotPlugin.duration(minutes)));
        // Must be set before arrows(), which writes through holder.inventory.
        holder.inventory = inventory;
        for (PhotoContest.Entry entry : holder.slice(ranking)) {
            MapView view = Bukkit.getMap(entry.map);
            if (view == null) {
                // An entry whose map no longer exists is skipped. The following icons move up one
                // slot, because the slot is taken from maps.size().
                continue;
            }
            ItemStack icon = Album.icon(platform, view, plugin.albumEntry(entry.map), lang, viewer);
            boolean voted = entry.votes.contains(viewer.getUniqueId());
            boolean own = entry.photographer.equals(viewer.getUniqueId());
            // The existing lore is copied into a new list because it may be null. Own entries get
            // the own hint instead of a vote or unvote hint. Italic is switched off on every line
            // so the lore does not show in the default italic style.
            platform.editMeta(icon, meta -> {
                List<Component> lore = platform.lore(meta) == null
                        ? new ArrayList<>() : new ArrayList<>(platform.lore(meta));
                lore.add(lang.component(viewer, "contest.entry-by", "player", entry.name,
                        "votes", entry.votes.size()));
                lore.add(lang.component(viewer, own ? "contest.entry-own"
                        : voted ? "contest.entry-unvote" : "contest.entry-vote"));
                platform.lore(meta, lore.stream()
                        .map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
            });
            // The slot equals the list index before the add, so slot n always holds maps.get(n),
            // which activate relies on.
            inventory.setItem(holder.maps.size(), icon);
            holder.maps.add(entry.map);
        }
        ItemStack enter = new ItemStack(Material.WRITABLE_BOOK);
        platform.editMeta(enter, meta -> {
            platform.displayName(meta, lang.component(viewer, "contest.enter-button")
                    .decoration(TextDecoration.ITALIC, false));
            platform.lore(meta, List.of(lang.component(viewer, "contest.enter-hint")
                    .decoration(TextDecoration.ITALIC, false)));
        });
        // Slot 49 sits between the arrow slots; in the entry chest, clicking it opens the picker.
        inventory.setItem(49, enter);
        holder.arrows(platform, lang, viewer);
        return inventory;
    }

    /** The picker for choosing the exhibit to enter. */
    static Inventory picker(PlatformCompatInterface platform, SnapshotPlugin plugin, Lang lang, Player viewer,
                            List<Integer> ownExhibits, int page) {
        // The picker pages through the viewer's own exhibits with the same 45-per-page layout as
        // the entries.
        Holder holder = new Holder(true, page, ownExhibits.size());
        Inventory inventory = platform.createInventory(holder, 54,
                lang.component(viewer, "contest.picker-title"));
        holder.inventory = inventory;
        for (int map : holder.slice(ownExhibits)) {
            MapView view = Bukkit.getMap(map);
            if (view == null) {
                continue;
            }
            inventory.setItem(holder.maps.size(), Album.icon(platform, view, plugin.albumEntry(map), lang, viewer));
            holder.maps.add(map);
        }
        // The back button reuses the arrow item; in the picker, slot 49 returns to the contest.
        inventory.setItem(49, Album.arrow(platform, lang.component(viewer, "contest.back")));
        holder.arrows(platform, lang, viewer);
        return inventory;
    }

    /** Clicks in contest chests: entry slots, enter button, page arrows and back button. */
    static final class Clicks implements Listener {
        private final SnapshotPlugin plugin;
        private final InventoryCompatInterface inventories;

        Clicks(SnapshotPlugin plugin, InventoryCompatInterface inventories) {
            this.plugin = plugin;
            this.inventories = inventories;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            Inventory top = inventories.top(event.getView());
            // Chests are recognised by their holder type, so clicks in other menus are left alone.
            if (!(inventories.menuHolder(top) instanceof Holder holder)) {
                return;
            }
            // Cancels before the other checks, so clicks in the player's own inventory, such as
            // shift-clicks, cannot move items into or out of the chest either.
            event.setCancelled(true);
            if (event.getClickedInventory() != top || !(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Only a plain left click triggers an action; right, shift and number-key clicks do
            // nothing beyond the cancel.
            if (event.getClick() != ClickType.LEFT) {
                return;
            }
            // The slot, player and holder are captured as values for the deferred task, since the
            // event is finished by the time it runs.
            int slot = event.getSlot();
            // Act on the next tick, outside the click event
            Bukkit.getScheduler().runTask(plugin.host, () -> activate(player, holder, slot));
        }

        /**
         * If the contest ended after the chest was opened, any click just reopens the contest view
         * instead of acting on the old holder.
         */
        void activate(Player player, Holder holder, int slot) {
            if (!plugin.activeContest()) {
                plugin.openContest(player);
                return;
            }
            // Only filled slots count; empty slots past the last icon fall through to the checks
            // below. Entering is left to contestEnter, while a vote reopens the same page so that
            // counts and hints refresh.
            if (slot >= 0 && slot < holder.maps.size()) {
                if (holder.picker) {
                    plugin.contestEnter(player, holder.maps.get(slot));
                } else {
                    plugin.contestVote(player, holder.maps.get(slot));
                    plugin.openContestChest(player, holder.page);
                }
            } else if ((slot == 45 && holder.page > 0) || (slot == 53 && holder.page + 1 < holder.pages)) {
                // Slot 45 goes back one page and slot 53 goes forward one page.
                int page = holder.page + (slot == 45 ? -1 : 1);
                if (holder.picker) {
                    plugin.openContestPickerChest(player, page);
                } else {
                    plugin.openContestChest(player, page);
                }
            } else if (slot == 49) {
                if (holder.picker) {
                    plugin.openContest(player);
                } else {
                    plugin.openContestPicker(player);
                }
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled whatever slots they cover, since a drag can spread items into
            // the chest.
            if (inventories.menuHolder(inventories.top(event.getView())) instanceof Holder) {
                event.setCancelled(true);
            }
        }
    }
}
