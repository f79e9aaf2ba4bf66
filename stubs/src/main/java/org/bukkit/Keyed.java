/*
 * Stand-in for the Paper API: org.bukkit.Keyed, a thing named by a NamespacedKey.
 */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
