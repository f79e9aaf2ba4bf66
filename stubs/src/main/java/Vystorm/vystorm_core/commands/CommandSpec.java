/*
 * Stand-in for the Vystorm Core API: a command tree (name, aliases, permission, arguments,
 * subcommands and the code to run) that Core turns into a server command.
 */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandSpec {
    /** What the code of a command sees: the sender and the argument values by name. */
    public record Context(CommandSender sender, Map<String, String> values) {
        public Player player() { return sender instanceof Player p ? p : null; }
        public String get(String name) { return values.get(name); }
    }

    public final String name;
    public final List<String> aliases;
    public final String permission;
    public final boolean playerOnly;
    public final BooleanSupplier visible;
    public final List<Arg<?>> args;
    public final Map<String, CommandSpec> subs;
    public final Consumer<Context> run;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = b.aliases;
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = b.visible;
        args = List.copyOf(b.args);
        subs = b.subs;
        run = b.run;
    }

    public static Builder command(String name) { return new Builder(name); }

    /** Whether the sender may see this (sub)command now: in help, usage and completion. */
    public boolean open(CommandSender sender) {
        return visible.getAsBoolean() && permitted(sender);
    }

    /** Whether the sender may run it when typed; a hidden one still runs and answers itself. */
    public boolean permitted(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    public static final class Builder {
        private final String name;
        private List<String> aliases = List.of();
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visible = () -> true;
        private final List<Arg<?>> args = new ArrayList<>();
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private Consumer<Context> run;

        private Builder(String name) { this.name = name; }

        public Builder aliases(String... names) { aliases = List.of(names); return this; }
        public Builder permission(String node) { permission = node; return this; }
        public Builder playerOnly() { playerOnly = true; return this; }
        public Builder visibleWhen(BooleanSupplier condition) { visible = condition; return this; }
        public Builder arg(Arg<?> arg) { args.add(arg); return this; }
        public Builder executes(Consumer<Context> code) { run = code; return this; }

        public Builder sub(String sub, UnaryOperator<Builder> body) {
            subs.put(sub, body.apply(new Builder(sub)).build());
            return this;
        }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
