/*
 * Stand-in for the Vystorm Core API: one action of an admin module, run as
 * "/<module command> <command> [argument]"; label is text or a Lang ref.
 */
package Vystorm.vystorm_core._uiMethods.admin;

public record AdminAction(String id, String label, String permission, String command, String argument, String example,
        boolean needsArgument) {}
