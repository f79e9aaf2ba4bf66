/*
 * Stand-in for the Vystorm Core API: a panel page, its elements and its footer buttons.
 */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

public final class Panel {
    public enum Size { MEDIUM, LARGE }

    public final String title;
    public String subtitle;
    public Ui.Item icon;
    public Size size;
    public final List<Ui.Node<?>> children = new ArrayList<>();
    public final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(String subtitle) { this.subtitle = subtitle; return this; }

    public Panel icon(Ui.Item icon) { this.icon = icon; return this; }

    public Panel size(Size size) { this.size = size; return this; }

    public Panel child(Ui.Node<?> child) { children.add(child); return this; }

    public Panel footer(Ui.Button... buttons) { footer.addAll(List.of(buttons)); return this; }
}
