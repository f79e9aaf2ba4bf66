/*
 * Stand-in for the Paper API: org.bukkit.persistence.PersistentDataContainer, typed values by key
 * on an item or a player.
 */
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when absent; a value kept as another type throws IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def);

    /** Whether a value of this type is kept under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    Set<NamespacedKey> getKeys();
}
