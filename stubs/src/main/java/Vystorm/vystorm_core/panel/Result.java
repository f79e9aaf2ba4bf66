/*
 * Stand-in for the Vystorm Core API: the answer of a panel action, with an optional message that the
 * player is shown.
 */
package Vystorm.vystorm_core.panel;

public record Result(boolean success, String message) {
    public static Result ok() { return new Result(true, null); }

    public static Result ok(String message) { return new Result(true, message); }

    public static Result error(String message) { return new Result(false, message); }
}
