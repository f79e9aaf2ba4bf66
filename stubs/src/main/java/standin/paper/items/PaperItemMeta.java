/*
 * Stand-in server: item meta (org.bukkit.inventory.meta.ItemMeta; MapMeta for filled maps).
 */
package standin.paper.items;

import standin.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * Only filled maps get a meta type of their own here; Bukkit's item factory gives many materials a
 * matching subtype, such as book or skull meta, and gives air none.
 */
public class PaperItemMeta implements ItemMeta {
    private Component name;
    private List<Component> lore;
    private Boolean glint;
    private PaperDataContainer data = new PaperDataContainer();

    /** Fresh meta for an item of this material. */
    public static PaperItemMeta of(Material type) { return type == Material.FILLED_MAP ? new MapItem() : new PaperItemMeta(); }

    public Component displayName() { return name; }
    public void displayName(Component name) { this.name = name; }
    /**
     * The string becomes plain text here, so § colour codes stay in the name; Bukkit parses such
     * legacy codes into formatting.
     */
    public void setDisplayName(String name) { this.name = name == null ? null : Component.text(name); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public PaperDataContainer getPersistentDataContainer() { return data; }

    /** Whether nothing is set. */
    public boolean isEmpty() { return name == null && lore == null && glint == null && data.getKeys().isEmpty(); }

    @Override
    public PaperItemMeta clone() {
        try {
            PaperItemMeta copy = (PaperItemMeta) super.clone();
            copy.data = new PaperDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaperItemMeta m && m.getClass() == getClass() && Objects.equals(m.name, name)
                && Objects.equals(m.lore, lore) && Objects.equals(m.glint, glint) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(name, lore, glint, data); }

    @Override
    public String toString() {
        return "name=" + (name == null ? null : Log.plain(name)) + ", lore=" + (lore == null ? null : lore.stream().map(Log::plain).toList())
                + (glint == null ? "" : ", glint=" + glint) + (data.getKeys().isEmpty() ? "" : ", data=" + data);
    }

    /** The meta of a filled map: it keeps the map id, as the item does in the game. */
    public static final class MapItem extends PaperItemMeta implements MapMeta {
        private Integer id;

        public boolean hasMapView() { return id != null; }
        public MapView getMapView() { return id == null ? null : Bukkit.getMap(id); }
        public void setMapView(MapView map) { id = map == null ? null : map.getId(); }
        @Override public boolean isEmpty() { return super.isEmpty() && id == null; }
        @Override public MapItem clone() { return (MapItem) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((MapItem) o).id, id); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(id); }
        @Override public String toString() { return super.toString() + (id == null ? "" : ", map=" + id); }
    }
}
