/*
 * Stand-in server: the Core stand-in's panels. open checks access, renders the spec's Panel and keeps
 * it as the player's open panel, or runs the fallback for a player without panel support. The console
 * shows the kept tree with element ids and acts on it, calling the element's handler.
 */
package standin.core.ui;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.Log;

/**
 * Keeps named specs per plugin, one registry each through of, while each player's open panel sits
 * in one static map shared by all registries, so a panel opened for a player replaces the previous
 * one. open gives NONE for an unknown name, failed access, or an unsupported player without an
 * enabled fallback. render runs the spec's render function with text from the owning plugin's
 * Lang, stores the tree and prints it. console finds elements breadth-first, top-level children
 * before footer, and runs the handler with an Action; closeAndThen beats refresh, and the close or
 * refresh happens only if the panel is still the player's current one.
 */
final class UiPanels implements Panels {
    /** The panel a player has open: whose spec and the last rendered tree. */
    private static final class Shown {
        final UiPanels owner;
        final String name;
        Panel tree;
        Shown(UiPanels owner, String name) { this.owner = owner; this.name = name; }
    }

    private static final class Action implements PanelAction {
        final Player player;
        boolean refresh;
        Consumer<Player> then;
        Action(Player player) { this.player = player; }
        @Override public Player player() { return player; }
        @Override public void refresh() { refresh = true; }
        @Override public void closeAndThen(Consumer<Player> then) { this.then = then; }
    }

    private static final Map<Plugin, UiPanels> byPlugin = new HashMap<>();
    private static final Map<UUID, Shown> shown = new HashMap<>();
    private final Plugin plugin;
    private final Map<String, PanelSpec> specs = new HashMap<>();

    UiPanels(Plugin plugin) { this.plugin = plugin; }

    @Override
    public Panels of(Plugin plugin) { return byPlugin.computeIfAbsent(plugin, UiPanels::new); }

    @Override
    public void register(String name, PanelSpec spec) { specs.put(name, spec); }

    @Override
    public PanelOpenResult open(Player player, String name) {
        PanelSpec spec = specs.get(name);
        if (spec == null || !spec.access().test(player)) return PanelOpenResult.NONE;
        if (!CoreUi.panelSupport(player)) {
            if (!spec.dialogFallback() || spec.fallback() == null) return PanelOpenResult.NONE;
            spec.fallback().accept(player);
            return PanelOpenResult.FALLBACK;
        }
        Shown panel = new Shown(this, name);
        shown.put(player.getUniqueId(), panel);
        render(player, panel);
        return PanelOpenResult.PANEL;
    }

    /** Shows the player's open panel again, rendered anew, e.g. when a picker over it closes. */
    static void reshow(Player player) {
        Shown panel = shown.get(player.getUniqueId());
        if (panel != null) render(player, panel);
    }

    private static void render(Player player, Shown panel) {
        panel.tree = panel.owner.specs.get(panel.name).render().apply(new PanelContext() {
            @Override public Player player() { return player; }
            @Override public String text(String key, Object... args) { return Lang.of(panel.owner.plugin).plain(player, key, args); }
        });
        print(player, panel);
    }

    private static void print(Player player, Shown panel) {
        String at = "[panel " + player.getName() + "] ", title = CoreUi.text(panel.owner.specs.get(panel.name).title(), player);
        Panel tree = panel.tree;
        Log.line(at + panel.name + ": " + title + (title.equals(tree.title) ? "" : " / " + tree.title)
                + (tree.subtitle == null ? "" : " · " + tree.subtitle)
                + (tree.size == null ? "" : " (" + tree.size.name().toLowerCase(Locale.ROOT) + ")"));
        for (Ui.Node<?> node : tree.children) show(at + "  ", node);
        if (!tree.footer.isEmpty()) Log.line(at + "  footer:");
        for (Ui.Button button : tree.footer) show(at + "    ", button);
    }

    private static void show(String at, Ui.Node<?> node) {
        String id = node.id == null ? "" : " " + node.id;
        switch (node) {
            case Ui.Text text -> Log.line(at + "text" + id + ": " + text.text);
            case Ui.Heading heading -> Log.line(at + "#".repeat(heading.level) + " " + heading.text);
            case Ui.Badge badge -> Log.line(at + "badge" + id + ": " + badge.text);
            case Ui.Kv kv -> kv.rows.forEach((label, value) -> Log.line(at + label + ": " + value));
            case Ui.Button b -> Log.line(at + "button" + id + ": " + b.label + (b.style == null ? "" : " [" + b.style + "]")
                    + (b.disabled ? " [disabled]" : "") + (b.confirmText == null ? "" : " [confirm]"));
            case Ui.Input input -> Log.line(at + "input" + id + " " + input.label + " = \"" + input.value + "\""
                    + (input.search ? " [search]" : "") + (input.maxLength > 0 ? " (max " + input.maxLength + ")" : "")
                    + (input.placeholder == null || input.placeholder.isEmpty() ? "" : " hint: " + input.placeholder));
            case Ui.Select select -> Log.line(at + "select" + id + " " + select.label + " = " + select.value + " {"
                    + select.options.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(", ")) + "}"
                    + (select.tooltip == null ? "" : " (" + select.tooltip + ")"));
            case Ui.Tabs tabs -> Log.line(at + "tabs" + id + ": " + tabs.tabs.entrySet().stream()
                    .map(e -> (e.getKey().equals(tabs.selected) ? "*" : "") + e.getKey() + " " + e.getValue()).collect(Collectors.joining(" | ")));
            case Ui.ListView list -> {
                Log.line(at + "list" + id + ":");
                for (int i = 0; i < list.items.size(); i++) {
                    Ui.ListItem item = list.items.get(i);
                    Log.line(at + (item.id.equals(list.selected) ? " *" : "  ") + i + " " + item.title + (item.subtitle == null ? "" : " · " + item.subtitle));
                }
            }
            case Ui.Section section -> {
                Log.line(at + "section" + id + ": " + section.label);
                for (Ui.Node<?> child : section.children) show(at + "  ", child);
            }
            case Ui.Box box -> {
                Log.line(at + (box.row ? "row" : "column") + id + ":");
                for (Ui.Node<?> child : box.children) show(at + "  ", child);
            }
            default -> Log.line(at + node.getClass().getSimpleName() + id);
        }
    }

    /** The first element of that type that passes test. */
    private static <T extends Ui.Node<?>> T find(Panel tree, Class<T> type, Predicate<T> test) {
        Deque<Ui.Node<?>> todo = new ArrayDeque<>(tree.children);
        todo.addAll(tree.footer);
        while (!todo.isEmpty()) {
            Ui.Node<?> node = todo.poll();
            if (type.isInstance(node) && test.test(type.cast(node))) return type.cast(node);
            if (node instanceof Ui.Group<?> group) todo.addAll(group.children);
        }
        return null;
    }

    static void console(Player player, String[] words, String line) {
        String at = "[panel " + player.getName() + "] ";
        Shown panel = shown.get(player.getUniqueId());
        if (panel == null) { Log.line(at + "no panel open"); return; }
        if (words.length == 2) { print(player, panel); return; }
        if (words[2].equals("close")) { shown.remove(player.getUniqueId()); Log.line(at + "closed"); return; }
        String id = words.length > 3 ? words[3] : "", value = words.length > 4 ? words[4] : "";
        Function<PanelAction, Result> act = null;
        switch (words[2]) {
            case "click" -> {
                Ui.Button button = find(panel.tree, Ui.Button.class, b -> id.equals(b.id));
                if (button != null && button.disabled) { Log.line(at + id + " is disabled"); return; }
                if (button != null && button.confirmText != null && !value.equals("confirm")) {
                    Log.line(at + button.confirmTitle + ": " + button.confirmText + " (click " + id + " confirm)");
                    return;
                }
                if (button != null) act = button.click;
            }
            case "select" -> {
                Ui.Select select = find(panel.tree, Ui.Select.class, s -> id.equals(s.id));
                if (select != null && !select.options.containsKey(value)) { Log.line(at + "no option " + value); return; }
                if (select != null) { select.value = value; act = a -> select.change.handle(a, value); }
            }
            case "input" -> {
                Ui.Input input = find(panel.tree, Ui.Input.class, i -> id.equals(i.id));
                String text = CoreUi.rest(line, 4);
                if (input != null && input.maxLength > 0 && text.length() > input.maxLength) { Log.line(at + id + " is longer than " + input.maxLength); return; }
                if (input != null) { input.value = text; act = a -> input.change.handle(a, text); }
            }
            case "list" -> {
                Ui.ListView list = find(panel.tree, Ui.ListView.class, l -> id.equals(l.id));
                int index = list == null || !value.matches("\\d+") ? -1 : Integer.parseInt(value);
                if (list != null && index < list.items.size() && index >= 0) { String item = list.items.get(index).id; act = a -> list.change.handle(a, item); }
            }
            case "tab" -> {
                Ui.Tabs tabs = find(panel.tree, Ui.Tabs.class, t -> t.tabs.containsKey(id));
                if (tabs != null) act = a -> tabs.change.handle(a, id);
            }
            default -> { Log.line(at + "usage: panel " + player.getName() + " [click ID [confirm] | select ID VALUE | input ID TEXT | list ID INDEX | tab ID | close]"); return; }
        }
        if (act == null) { Log.line(at + "nothing to " + words[2] + ": " + CoreUi.rest(line, 3)); return; }
        Action action = new Action(player);
        Result result = act.apply(action);
        if (result != null && result.message() != null && !result.message().isEmpty()) player.sendMessage(result.message());
        boolean current = shown.get(player.getUniqueId()) == panel;
        if (action.then != null) {
            if (current) { shown.remove(player.getUniqueId()); Log.line(at + "closed"); }
            action.then.accept(player);
        } else if (action.refresh && current) render(player, panel);
    }
}
