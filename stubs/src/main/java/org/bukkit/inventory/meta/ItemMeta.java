/*
 * Stand-in for the Paper API: org.bukkit.inventory.meta.ItemMeta, an item's name, lore, glint and
 * persistent data.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    /** The custom name, or null. */
    Component displayName();
    void displayName(Component name);

    /** Sets the custom name as plain text. */
    @Deprecated
    void setDisplayName(String name);

    /** The lore lines (a copy), or null. */
    List<Component> lore();
    void lore(List<? extends Component> lines);

    /** True or false forces the glint on or off, null leaves it to the item. */
    void setEnchantmentGlintOverride(Boolean glint);

    PersistentDataContainer getPersistentDataContainer();
}
