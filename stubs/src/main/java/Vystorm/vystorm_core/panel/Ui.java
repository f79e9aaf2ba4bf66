/*
 * Stand-in for the Vystorm Core API: the elements a panel is built from. Each keeps what its builder
 * calls set; the Core stand-in shows the tree and calls the handlers.
 */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Material;

public final class Ui {
    private Ui() {}

    /** Handles a new value: a tab, a select option, an input text or a list item id. */
    public interface Handler { Result handle(PanelAction action, Object value); }

    private static final Handler NOTHING = (action, value) -> Result.ok();

    public record Item(Material material) {}

    /** An element with an optional id, tooltip and grow share. */
    public abstract static class Node<T extends Node<T>> {
        public String id, tooltip;
        public int grow;

        @SuppressWarnings("unchecked")
        T self() { return (T) this; }

        public T id(String id) { this.id = id; return self(); }

        public T tooltip(String tooltip) { this.tooltip = tooltip; return self(); }

        public T grow(int grow) { this.grow = grow; return self(); }
    }

    /** An element holding others. */
    public abstract static class Group<T extends Group<T>> extends Node<T> {
        public final List<Node<?>> children = new ArrayList<>();

        public T child(Node<?> child) { children.add(child); return self(); }

        public T children(Node<?>... nodes) { children.addAll(List.of(nodes)); return self(); }
    }

    public static final class Text extends Node<Text> {
        public final String text;
        Text(String text) { this.text = text; }
    }

    public static final class Heading extends Node<Heading> {
        public final String text;
        public int level = 1;
        Heading(String text) { this.text = text; }
        public Heading level(int level) { this.level = level; return this; }
    }

    public static final class Badge extends Node<Badge> {
        public final String text;
        Badge(String text) { this.text = text; }
    }

    /** Label and value pairs. */
    public static final class Kv extends Node<Kv> {
        public final Map<String, String> rows = new LinkedHashMap<>();
        public Kv row(String label, String value) { rows.put(label, value); return this; }
    }

    public static final class Button extends Node<Button> {
        public String label, style, confirmTitle, confirmText;
        public Item icon;
        public boolean disabled;
        public Function<PanelAction, Result> click;
        Button(String id) { id(id); }
        public Button label(String label) { this.label = label; return this; }
        public Button icon(Item icon) { this.icon = icon; return this; }
        public Button primary() { style = "primary"; return this; }
        public Button ghost() { style = "ghost"; return this; }
        public Button danger() { style = "danger"; return this; }
        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }
        /** Asks title and text before the click runs. */
        public Button confirm(String title, String text) { confirmTitle = title; confirmText = text; return this; }
        public Button onClick(Function<PanelAction, Result> click) { this.click = click; return this; }
    }

    /** A text field; maxLength 0 means no limit, search sends each change as a search. */
    public static final class Input extends Node<Input> {
        public final String label;
        public String value = "", placeholder;
        public int maxLength;
        public boolean search;
        public Handler change = NOTHING;
        Input(String id, String label) { id(id); this.label = label; }
        public Input value(String value) { this.value = value; return this; }
        public Input maxLength(int maxLength) { this.maxLength = maxLength; return this; }
        public Input placeholder(String placeholder) { this.placeholder = placeholder; return this; }
        public Input onChange(Handler change) { this.change = change; return this; }
        public Input search(Handler change) { search = true; this.change = change; return this; }
    }

    public static final class Select extends Node<Select> {
        public final String label;
        public String value;
        public final Map<String, String> options = new LinkedHashMap<>();
        public Handler change = NOTHING;
        Select(String id, String label) { id(id); this.label = label; }
        public Select value(String value) { this.value = value; return this; }
        public Select option(String id, String label) { options.put(id, label); return this; }
        public Select onChange(Handler change) { this.change = change; return this; }
    }

    public static final class Tabs extends Node<Tabs> {
        public final Map<String, String> tabs = new LinkedHashMap<>();
        public String selected;
        public Handler change = NOTHING;
        Tabs(String id) { id(id); }
        /** A tab whose content is rendered when it is selected. */
        public Tabs lazyTab(String id, String label) { tabs.put(id, label); return this; }
        public Tabs select(String id) { selected = id; return this; }
        public Tabs onTab(Handler change) { this.change = change; return this; }
    }

    public static final class ListItem extends Node<ListItem> {
        public final String title;
        public String subtitle;
        public Item icon;
        ListItem(String id, String title) { id(id); this.title = title; }
        public ListItem subtitle(String subtitle) { this.subtitle = subtitle; return this; }
        public ListItem icon(Item icon) { this.icon = icon; return this; }
    }

    public static final class ListView extends Node<ListView> {
        public final List<ListItem> items = new ArrayList<>();
        public String selected;
        public Handler change = NOTHING;
        ListView(String id) { id(id); }
        public <R> ListView items(List<R> rows, Function<? super R, ListItem> item) { for (R row : rows) items.add(item.apply(row)); return this; }
        public ListView selected(String id) { selected = id; return this; }
        public ListView onSelect(Handler change) { this.change = change; return this; }
    }

    /** A row or a column of elements. */
    public static final class Box extends Group<Box> {
        public final boolean row;
        public int gap;
        Box(boolean row) { this.row = row; }
        public Box gap(int gap) { this.gap = gap; return this; }
    }

    public static final class Section extends Group<Section> {
        public final String label;
        public boolean list;
        Section(String label) { this.label = label; }
        /** Lays the children out as a list. */
        public Section list() { list = true; return this; }
    }

    public static Item item(Material material) { return new Item(material); }
    public static Text text(String text) { return new Text(text); }
    public static Heading heading(String text) { return new Heading(text); }
    public static Badge badge(String text) { return new Badge(text); }
    public static Kv kv() { return new Kv(); }
    public static Button button(String id) { return new Button(id); }
    public static Input input(String id, String label) { return new Input(id, label); }
    public static Select select(String id, String label) { return new Select(id, label); }
    public static Tabs tabs(String id) { return new Tabs(id); }
    public static ListItem listItem(String id, String title) { return new ListItem(id, title); }
    public static ListView list(String id) { return new ListView(id); }
    public static Box row() { return new Box(true); }
    public static Box col() { return new Box(false); }
    public static Section section(String label) { return new Section(label); }
}
