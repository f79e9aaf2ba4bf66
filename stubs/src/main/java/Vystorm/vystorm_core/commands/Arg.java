/*
 * Stand-in for the Vystorm Core API: one argument of a CommandSpec (a word, the rest of the line,
 * or a player name), optional or required, with its tab suggestions.
 */
package Vystorm.vystorm_core.commands;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

public final class Arg<T> {
    public enum Kind { WORD, GREEDY, PLAYER }

    public final String name;
    public final Kind kind;
    public boolean optional;
    public BiFunction<CommandSpec.Context, String, ? extends Collection<String>> suggests = (ctx, prefix) -> List.of();

    private Arg(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    public static Arg<String> word(String name) { return new Arg<>(name, Kind.WORD); }
    public static Arg<String> greedy(String name) { return new Arg<>(name, Kind.GREEDY); }
    public static Arg<String> playerName(String name) { return new Arg<>(name, Kind.PLAYER); }

    public Arg<T> optional() {
        optional = true;
        return this;
    }

    public Arg<T> suggests(BiFunction<CommandSpec.Context, String, ? extends Collection<String>> suggestions) {
        suggests = suggestions;
        return this;
    }

    /** Usage form: <name>, [name], with ... for the rest of the line. */
    public String usage() {
        String text = name + (kind == Kind.GREEDY ? "..." : "");
        return optional ? "[" + text + "]" : "<" + text + ">";
    }
}
