/*
 * Builds the camera settings chest menu and handles clicks in it. layout maps slot numbers to
 * "kind:value" strings. open stores that map in a Holder, creates the inventory and draws an icon
 * per slot, marking the camera's current choices with an enchantment glint. The Clicks listener
 * spots the menu by its Holder type, cancels all clicks and drags, and passes the string of a
 * clicked top slot to plugin.cameraSetting. That string format is shared by layout, the icon
 * switch and the plugin.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class CameraMenu {
    /**
     * Fixed positions at the end of the fourth row, next to the frame and timer options.
     */
    static final int ALBUM_SLOT = 34;
    static final int GALLERY_SLOT = 35;

    private CameraMenu() {}

    /**
     * The overload chain defaults to one timer (off) and one quality. Those rows then stay empty,
     * since a row appears only with more than one option.
     */
    static Map<Integer,String> layout(List<Style> styles, List<String> formats, List<Style.Frame> frames, boolean gallery) {
        return layout(styles, formats, frames, List.of(0), gallery);
    }

    static Map<Integer,String> layout(List<Style> styles, List<String> formats, List<Style.Frame> frames,
                                      List<Integer> timers, boolean gallery) {
        return layout(styles, formats, frames, timers, List.of(Quality.NORMAL), gallery);
    }

    /**
     * Rows are styles in 0–8 (always shown, max 9), formats in 9–26 (max 18), frames in 27–29,
     * timers in 30–32 and qualities in 36–39. All except styles appear only with more than one
     * option. Slot 33 stays empty.
     */
    static Map<Integer,String> layout(List<Style> styles, List<String> formats, List<Style.Frame> frames,
                                      List<Integer> timers, List<Quality> qualities, boolean gallery) {
        Map<Integer,String> slots = new HashMap<>();
        for (int i = 0; i < styles.size() && i < 9; i++) slots.put(i, "style:" + styles.get(i).id);
        if (formats.size() > 1) for (int i = 0; i < formats.size() && i < 18; i++)
            slots.put(9 + i, "format:" + formats.get(i));
        if (frames.size() > 1) for (int i = 0; i < frames.size() && i < 3; i++)
            slots.put(27 + i, "frame:" + frames.get(i).id);
        if (timers.size() > 1) for (int i = 0; i < timers.size() && i < 3; i++)
            slots.put(30 + i, "timer:" + timers.get(i));
        if (qualities.size() > 1) for (int i = 0; i < qualities.size() && i < 4; i++)
            slots.put(36 + i, "quality:" + qualities.get(i).id);
        slots.put(ALBUM_SLOT, "album");
        if (gallery) slots.put(GALLERY_SLOT, "gallery");
        return slots;
    }

    static Inventory open(PlatformCompatInterface platform, SnapshotPlugin plugin, Lang lang, Player player, ItemStack camera) {
        Holder holder = new Holder();
        holder.slots.putAll(layout(plugin.styles(), plugin.formats(player),
                plugin.frames(), plugin.timers(), plugin.qualities(), plugin.galleryOn(player)));
        // 45 slots are needed only when the quality row at 36–39 is present, otherwise 36.
        Inventory inventory = platform.createInventory(holder,
                plugin.qualities().size() > 1 ? 45 : 36, lang.component(player, "camera-menu-title"));
        // Set after creation because createInventory needs the holder first. getInventory returns
        // null until then.
        holder.inventory = inventory;
        Style style = plugin.styleOf(camera);
        String format = plugin.formatOf(camera);
        Style.Frame frame = plugin.frameOf(camera);
        int timer = plugin.timerOf(camera);
        Quality quality = plugin.qualityOf(camera);
        for (var slot : holder.slots.entrySet()) {
            // The split limit of 2 keeps any further colon inside the value.
            String[] setting = slot.getValue().split(":", 2);
            ItemStack icon = switch (setting[0]) {
                case "style" -> {
                    Style s = Style.parse(setting[1]);
                    yield button(platform, new ItemStack(s.icon), lang, player, "style-" + s.id, s == style);
                }
                case "format" -> {
                    int[] size = Format.parse(setting[1]);
                    // The stack amount shows the map count, e.g. a parsed size of [2,3] gives 6
                    // maps.
                    ItemStack map = new ItemStack(Material.MAP, size[0] * size[1]);
                    platform.editMeta(map, meta -> platform.displayName(meta, lang.component(
                            player, "camera-menu-format", "format", setting[1],
                            "maps", Integer.toString(size[0] * size[1])).decoration(TextDecoration.ITALIC, false)));
                    // The lore names the quality this format would actually use with the camera's
                    // chosen quality.
                    platform.editMeta(map, meta -> platform.lore(meta, List.of(lang.component(player,
                            "quality-" + plugin.effectiveQuality(setting[1], quality).id))));
                    yield mark(platform, map, setting[1].equals(format));
                }
                case "frame" -> {
                    Style.Frame f = Style.Frame.parse(setting[1]);
                    yield button(platform, new ItemStack(f.icon), lang, player, "frame-" + f.id, f == frame);
                }
                case "timer" -> {
                    int seconds = Integer.parseInt(setting[1]);
                    // "Off" shows a single barrier. Other timers show a clock stacked to the
                    // seconds value.
                    ItemStack clock = new ItemStack(seconds == 0
                            ? Material.BARRIER : Material.CLOCK, Math.max(1, seconds));
                    platform.editMeta(clock, meta -> platform.displayName(meta, (seconds == 0
                            ? lang.component(player, "camera-menu-timer-off")
                            : lang.component(player, "camera-menu-timer", "seconds", Integer.toString(seconds)))
                            .decoration(TextDecoration.ITALIC, false)));
                    yield mark(platform, clock, seconds == timer);
                }
                case "quality" -> {
                    Quality q = Quality.parse(setting[1]);
                    ItemStack option = button(platform, new ItemStack(q.icon, q.samples),
                            lang, player, "quality-" + q.id, q == quality);
                    // Lore is added only when the camera's effective format would change this
                    // quality into another.
                    Quality effective = plugin.effectiveQuality(plugin.effectiveFormat(player, camera), q);
                    if (q != effective) platform.editMeta(option, meta -> platform.lore(meta,
                            List.of(lang.component(player, "quality-" + effective.id))));
                    yield option;
                }
                case "album" -> button(platform, new ItemStack(Material.BOOK), lang, player, "camera-menu-album", false);
                // Reached only by the "gallery" entry, the one kind left.
                default -> button(platform, new ItemStack(Material.PAINTING), lang, player, "camera-menu-gallery", false);
            };
            inventory.setItem(slot.getKey(), icon);
        }
        return inventory;
    }

    private static ItemStack button(PlatformCompatInterface platform, ItemStack item, Lang lang, Player player, String key, boolean chosen) {
        platform.editMeta(item, meta -> platform.displayName(meta, lang.component(player, key).decoration(TextDecoration.ITALIC, false)));
        return mark(platform, item, chosen);
    }

    /**
     * Unchosen items are returned untouched.
     */
    private static ItemStack mark(PlatformCompatInterface platform, ItemStack item, boolean chosen) {
        if (chosen) platform.editMeta(item, meta -> meta.setEnchantmentGlintOverride(true));
        return item;
    }

    /**
     * Marks the inventory as this menu and carries the slot-to-setting map read by Clicks.
     */
    private static final class Holder implements InventoryHolder {
        private final Map<Integer,String> slots = new HashMap<>();
        private Inventory inventory;

        @Override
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
            if (!(inventories.top(event.getView()).getHolder() instanceof Holder holder)) return;
            // Cancelled before the top-inventory check, so shift-clicks from the player's own
            // inventory cannot move items into the menu either.
            event.setCancelled(true);
            if (event.getClickedInventory() != inventories.top(event.getView())
                    || !(event.getWhoClicked() instanceof Player player)) return;
            // event.getSlot() indexes the clicked top inventory, matching the keys used by layout.
            String setting = holder.slots.get(event.getSlot());
            if (setting != null) plugin.cameraSetting(player, setting);
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled outright because they could place items across menu slots.
            if (inventories.top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true);
        }
    }
}
