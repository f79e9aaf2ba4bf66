/*
 * Stand-in for the Vystorm Core API: a plug-in's module in Core's admin menu. command is the
 * plug-in's command that the actions extend; open is the command line the module itself runs.
 */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

public record AdminModule(String id, String name, String plugin, String command, String permission, String open,
        List<AdminAction> actions) {}
