/*
 * Stand-in server: a persistent data container (org.bukkit.persistence.PersistentDataContainer).
 */
package standin.paper.items;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PaperDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PaperDataContainer() {}

    PaperDataContainer(PaperDataContainer copy) { values.putAll(copy.values); }

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getPrimitiveType().cast(type.toPrimitive(value)));
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value))
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C value = get(key, type);
        return value == null ? def : value;
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getPrimitiveType().isInstance(values.get(key)); }
    public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    /**
     * Array values are compared by identity here, so containers holding equal byte or int arrays
     * are unequal; Paper compares the stored NBT tags, whose array tags compare contents.
     */
    @Override public synchronized boolean equals(Object o) { return o instanceof PaperDataContainer c && c.values.equals(values); }
    @Override public synchronized int hashCode() { return values.hashCode(); }
    @Override public synchronized String toString() { return values.toString(); }
}
