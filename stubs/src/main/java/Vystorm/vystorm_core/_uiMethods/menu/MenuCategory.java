/*
 * Stand-in for the Vystorm Core API: a group of the main menu.
 */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

public enum MenuCategory {
    COMMUNITY;

    public String group() { return name().toLowerCase(Locale.ROOT); }
}
