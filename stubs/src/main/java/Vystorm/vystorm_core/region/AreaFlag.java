/*
 * Stand-in for the Vystorm Core API: a flag that Core's areas can deny, and (Registry) the flags
 * plug-ins registered plus the areas the console defined.
 */
package Vystorm.vystorm_core.region;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.core.Refs;

public final class AreaFlag {
    public enum Kind { PLAYER }

    /** A box in a world that denies the named flags. */
    public record Area(String name, String world, double[] min, double[] max, Set<String> denied) {
        boolean contains(Location at) {
            double[] p = {at.getX(), at.getY(), at.getZ()};
            for (int i = 0; i < 3; i++) if (p[i] < min[i] || p[i] > max[i] + 1) return false;
            return at.getWorld() != null && at.getWorld().getName().equals(world);
        }
    }

    public static final class Registry {
        public final Map<String, AreaFlag> flags = new ConcurrentHashMap<>();
        public final List<Area> areas = new CopyOnWriteArrayList<>();

        /** The flag of that name, registered again with the given texts (text or Lang refs). */
        public AreaFlag register(Plugin plugin, String name, Kind kind, String label, String description) {
            AreaFlag flag = new AreaFlag(this, name, label);
            flags.put(name, flag);
            return flag;
        }
    }

    private final Registry registry;
    private final String name, label;

    private AreaFlag(Registry registry, String name, String label) {
        this.registry = registry;
        this.name = name;
        this.label = label;
    }

    /** False, after telling the player, when an area at that place denies this flag. */
    public boolean allowedOrTell(Player player, Location at) {
        for (Area area : registry.areas) {
            if (area.denied().contains(name) && area.contains(at)) {
                player.sendMessage("Not allowed in area " + area.name() + ": " + Refs.resolve(label, player));
                return false;
            }
        }
        return true;
    }
}
