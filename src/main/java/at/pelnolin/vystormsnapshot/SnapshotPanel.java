/*
 * Turns a View into a Core Panel. render lays out optional album tabs, a search field, and then
 * either camera-setting selects or a row list with a detail column, followed by pagination and
 * footer buttons. Every interactive element calls Actions.run with an id and a string value. Most
 * go through change, which runs the action and then refreshes the panel. Buttons in HAND_OVER
 * return their action's result directly, and leave buttons close the panel before their action
 * runs.
 */
package at.pelnolin.vystormsnapshot;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A pure description of the collection-block panel. The caller passes an
 * immutable view and callbacks; this class contains no viewer or block state.
 */
final class SnapshotPanel {
    /** Actions that return their own result instead of repainting the panel. */
    static final Set<String> HAND_OVER = Set.of("postcard");

    /** An editable text field in a row's detail. */
    record Field(String id, String label, String value, int maxLength, String hint, String action) {}

    record Row(String id, String title, String subtitle, Material icon, List<Stat> stats, List<Button> buttons, List<Field> fields) {
        /**
         * Gives a row with no editable fields.
         */
        Row(String id, String title, String subtitle, Material icon, List<Stat> stats, List<Button> buttons) {
            this(id, title, subtitle, icon, stats, buttons, List.of());
        }
    }

    record Stat(String label, String value) {}

    record Option(String id, String label) {}

    /**
     * tools true selects the tools tab, which renders only the footer buttons.
     */
    record AlbumNavigation(boolean tools) {}

    /**
     * danger, leave and primary styling are exclusive, checked in that order. confirm adds a
     * confirmation step, and leave closes the panel before the action runs.
     */
    record Button(String id, String label, Material icon, String value, boolean danger, boolean confirm, boolean leave) {}
    record Choice(String id, String label, String selected, List<Option> options, String description) {
        Choice(String id, String label, String selected, List<Option> options) {
            // An empty description means no tooltip.
            this(id, label, selected, options, "");
        }
    }

    /**
     * page is zero-based; album null means no tab strip, with footer buttons placed in the panel
     * footer.
     */
    record View(
            String title,
            String subtitle,
            Material icon,
            List<Row> rows,
            String selected,
            int page,
            int pages,
            String search,
            List<Choice> choices,
            List<Button> footer,
            AlbumNavigation album
    ) {
        View(String title, String subtitle, Material icon, List<Row> rows, String selected, int page, int pages,
                String search, List<Choice> choices, List<Button> footer) {
            this(title, subtitle, icon, rows, selected, page, pages, search, choices, footer, null);
        }
    }

    static Panel render(PanelContext ctx, View view, Actions actions) {
        // MEDIUM only when choices are present; otherwise LARGE.
        Panel panel = Panel.page(view.title())
                .subtitle(view.subtitle())
                .icon(Ui.item(view.icon()))
                .size(view.choices().isEmpty() ? Panel.Size.LARGE : Panel.Size.MEDIUM);
        if (view.album() != null) {
            AlbumNavigation nav = view.album();
            panel.child(Ui.tabs("album-navigation")
                    .lazyTab("photos", ctx.text("panel.photos"))
                    .lazyTab("tools", ctx.text("qol.tools"))
                    .lazyTab("hub", ctx.text("qol.hub"))
                    .select(nav.tools() ? "tools" : "photos")
                    .onTab((a, tabValue) -> {
                        String tab = (String) tabValue;
                        // hub closes the panel and then runs the hub action with an empty value,
                        // without a repaint.
                        if (tab.equals("hub")) {
                            a.closeAndThen(p -> actions.run(p, "hub", ""));
                            return Result.ok();
                        }
                        // Other tabs send album-tab with the tab id, so the next View the caller
                        // builds decides what the tab shows.
                        return change(a, actions, "album-tab", tab);
                    }));
            if (nav.tools()) {
                // The tools tab shows only the footer buttons, without search,
                // rows or pagination.
                for (Button button : view.footer()) panel.child(button(ctx, button, actions));
                return panel;
            }
        }
        // A null search hides the field; an empty string shows it empty.
        if (view.search() != null) {
            panel.child(Ui.input("search", ctx.text("panel.search"))
                    .value(view.search()).maxLength(200)
                    .search((a, value) -> change(a, actions, "search", (String) value)));
        }
        // Choices win: when any are present, neither rows nor the empty notice are shown.
        if (!view.choices().isEmpty()) {
            Ui.Section settings = (Ui.Section) Ui.section(ctx.text("panel.camera-settings")).list().id("settings");
            for (Choice choice : view.choices()) {
                Ui.Select select = Ui.select(choice.id(), choice.label()).value(choice.selected())
                        .onChange((a, value) -> change(a, actions, choice.id(), (String) value));
                for (Option option : choice.options()) select.option(option.id(), option.label());
                if (!choice.description().isBlank()) select.tooltip(choice.description());
                settings.child(select);
            }
            panel.child(settings);
        } else if (view.rows().isEmpty()) {
            panel.child(Ui.text(ctx.text("panel.empty")).id("empty"));
        } else {
            // If selected matches no row id, including when it is null, the first row fills the
            // detail and is marked selected.
            Row chosen = view.rows().stream()
                    .filter(row -> row.id().equals(view.selected()))
                    .findFirst().orElse(view.rows().getFirst());
            Ui.ListView list = Ui.list("entries")
                    .items(view.rows(), row -> Ui.listItem(row.id(), row.title())
                            .subtitle(row.subtitle()).icon(Ui.item(row.icon())))
                    .selected(chosen.id()).grow(2)
                    .onSelect((a, value) -> change(a, actions, "select", (String) value));
            Ui.Box detail = Ui.col().gap(8).grow(3).child(Ui.heading(chosen.title()).level(2));
            Ui.Kv stats = Ui.kv().id("details");
            for (Stat stat : chosen.stats()) stats.row(stat.label(), stat.value());
            detail.child(stats);
            // A field's edits go to its action id, not its field id.
            for (Field field : chosen.fields()) {
                detail.child(Ui.input(field.id(), field.label()).value(field.value())
                        .maxLength(field.maxLength()).placeholder(field.hint())
                        .tooltip(field.hint())
                        .onChange((a, value) -> change(a, actions, field.action(), (String) value)));
            }
            for (Button button : chosen.buttons()) detail.child(button(ctx, button, actions));
            panel.child(Ui.row().gap(8).children(list, detail));
        }
        // The badge shows page + 1 of pages. Example: page 0 of 3 shows 1 and disables previous;
        // page 2 of 3 disables next.
        if (view.pages() > 1) {
            panel.child(Ui.badge(ctx.text("panel.page",
                    "page", view.page() + 1, "pages", view.pages())).id("page"));
            panel.footer(
                    Ui.button("previous").label(ctx.text("collections.previous"))
                            .icon(Ui.item(Material.ARROW)).ghost().disabled(view.page() == 0)
                            .onClick(a -> change(a, actions, "page", Integer.toString(view.page() - 1))),
                    Ui.button("next").label(ctx.text("collections.next"))
                            .icon(Ui.item(Material.ARROW)).ghost().disabled(view.page() + 1 >= view.pages())
                            .onClick(a -> change(a, actions, "page", Integer.toString(view.page() + 1)))
            );
        }
        // With album navigation, the footer is left empty: the tools tab already added the buttons
        // as children, and the photos tab shows none.
        if (view.album() == null) {
            for (Button button : view.footer()) panel.footer(button(ctx, button, actions));
        }
        return panel;
    }

    private static Ui.Button button(PanelContext ctx, Button spec, Actions actions) {
        Ui.Button button = Ui.button(spec.id()).label(spec.label()).icon(Ui.item(spec.icon()));
        if (spec.danger()) button.danger(); else if (spec.leave()) button.ghost(); else button.primary();
        // delete gets its own confirm text, ids starting with print get the print text, and every
        // other id gets the generic one.
        if (spec.confirm()) button.confirm(spec.label(), ctx.text(spec.id().equals("delete") ? "collections.delete-confirm"
                : spec.id().startsWith("print") ? "panel.print-confirm" : "panel.confirm"));
        return button.onClick(a -> {
            // HAND_OVER actions return their own Result and skip the refresh.
            if (HAND_OVER.contains(spec.id())) {
                return actions.run(a, spec.id(), spec.value());
            }
            if (spec.leave()) {
                a.closeAndThen(player -> actions.run(player, spec.id(), spec.value()));
                return Result.ok();
            }
            return change(a, actions, spec.id(), spec.value());
        });
    }

    /** Most actions mutate album state and repaint in place. */
    private static Result change(PanelAction a, Actions actions, String key, String value) {
        // The refresh follows the action even when it reports an error, so the panel always
        // repaints from current state.
        Result result = actions.run(a.player(), key, value);
        a.refresh();
        return result;
    }

    /** Handles a panel action for the given player. */
    interface Actions {
        Result run(Player player, String id, String value);

        /**
         * Lets HAND_OVER actions receive the PanelAction; by default it is dropped and the player
         * variant is called.
         */
        default Result run(PanelAction a, String id, String value) { return run(a.player(), id, value); }
    }
}
