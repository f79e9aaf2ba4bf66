/*
 * Stand-in for the Vystorm Core API: core.priority().stages(), which delivers server events of a
 * class to a plug-in's handler through a listener on the server's plugin manager.
 */
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    /** Delivers the events that no earlier handler cancelled. */
    public <T extends Event> void handle(Plugin plugin, Class<T> type, EventStage stage, Consumer<T> handler) {
        handle(plugin, type, stage, false, handler);
    }

    /** With withCancelled, cancelled events (such as clicks into the air) are delivered too. */
    public <T extends Event> void handle(Plugin plugin, Class<T> type, EventStage stage, boolean withCancelled,
            Consumer<T> handler) {
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.NORMAL, (listener, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, plugin, !withCancelled);
    }
}
