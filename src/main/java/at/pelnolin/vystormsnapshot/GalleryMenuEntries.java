/*
 * Registers one player-menu entry on the plugin host. Its icon shows the target's published count
 * from Gallery.count, and a click opens the gallery filtered to that target at the first page.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/// The player menu entry that opens a player's published photos. It shows only when the gallery is on for
/// the viewer and the target has published photos.
final class GalleryMenuEntries {

    private GalleryMenuEntries() {
    }

    static void register(SnapshotPlugin plugin, PlayerMenuInterface playerMenu,
                         Gallery gallery, Lang lang) {
        playerMenu.register(plugin.host, PlayerMenuEntry.builder("photos")
                .priority(220)
                .visibleWhen((viewer, target) -> plugin.galleryOn(viewer) && gallery.count(target.getUniqueId()) > 0)
                .icon((viewer, target) -> {
                    var stack = new ItemStack(Material.PAINTING);
                    return lang.lore(lang.name(stack, viewer, "menu-photos", "player", target.getName()),
                            viewer, "menu-photos-lore",
                            "count", Integer.toString(gallery.count(target.getUniqueId())));
                })
                .onClick((viewer, target, click) -> {
                    // The viewer's stored "gallery-top" preference picks the sort, with
                    // newest-first when none is stored; KEEP is returned to the player menu after
                    // the gallery opens.
                    plugin.openGallery(viewer, 0, plugin.preference(viewer, "gallery-top", false),
                            target.getUniqueId(), target.getName());
                    return PlayerMenu.Result.KEEP;
                })
                .build());
    }
}
