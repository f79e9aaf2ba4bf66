/*
 * Stand-in for the Paper API: org.bukkit.command.CommandSender, a player or the console.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String node);
    boolean isOp();
}
