/*
 * Stand-in server: the console, the stand-in server's main program. It starts the server over a
 * directory with the Core stand-in and the named plug-in jars (or class directories) and reads lines
 * from standard input until EOF or "stop":
 *   java -Djdk.net.hosts.file=stubs/hosts -jar stubs/target/standin-server.jar [--core-version V] DIR [PLUGIN.jar|CLASSDIR ...]
 * Tests drive it the same way: new Console(dir, plugins), run(line) returns the output, close().
 *
 * Words (NAME is a player, WORLD a world such as "world"):
 *   join NAME [op] [new]                 a player joins (op: as operator; new: as if never seen before)
 *   quit NAME                            the player leaves
 *   op NAME | deop NAME                  makes the player an operator or not
 *   perm NAME +NODE|-NODE                grants or denies a permission
 *   gamemode NAME survival|creative|adventure|spectator
 *   sneak NAME on|off                    starts or stops sneaking
 *   invisible NAME on|off                makes the player invisible or visible
 *   hide NAME OTHER | show NAME OTHER    whether NAME can see OTHER
 *   locale NAME LOCALE                   the player's client language, e.g. de_de
 *   move NAME X Y Z [YAW PITCH]          puts the player's feet there
 *   look NAME YAW PITCH                  turns the player's head
 *   slot NAME N                          picks hotbar slot N (0-8)
 *   raise NAME [off]                     raises the hand with the held item (a spyglass zooms), or lowers it
 *   give NAME MATERIAL [AMOUNT]          gives items
 *   inv NAME                             shows the inventory and both hands
 *   NAME /COMMAND ARGS                   the player types a command
 *   console /COMMAND ARGS                the console runs a command
 *   tab NAME|console /COMMAND ARGS       tab completion of the last (partly typed) word
 *   click NAME left|right [air|block]    clicks with the held item, on the block in reach or into the air
 *   swap NAME                            presses the swap-hands key
 *   craft NAME M1 ... M9 [take]          a 3x3 crafting grid, row by row (- for empty); take crafts it
 *   chest NAME                           shows the open inventory slot by slot
 *   chest click NAME SLOT left|right|shift|shift-right|drop|ctrl-drop   clicks a slot of the open inventory
 *                                        (below it the player's own); drop is the Q key, ctrl-drop Ctrl+Q
 *   drag NAME SLOT SLOT ...              drags the cursor's items over slots
 *   close NAME                           closes the open inventory
 *   tick [N]                             runs N server ticks (20 a second) and after each waits for background
 *                                        work, the plug-ins' own threads included
 *   wait SECONDS                         lets real time pass (for cooldowns measured by the clock)
 *   setblock WORLD X Y Z MATERIAL        sets a block
 *   fill WORLD X1 Y1 Z1 X2 Y2 Z2 MATERIAL   sets a box of blocks
 *   spawn WORLD TYPE X Y Z               spawns a mob (zombie, pig, cow, sheep, villager, minecart ...)
 *   time WORLD T                         sets the time of day (0-23999; 6000 noon, 18000 midnight)
 *   map ID FILE.png [NAME]               saves a map as the player (or the first online one) sees it
 *   restart                              disables all plug-ins and enables them again over the same data
 *   stop                                 disables all plug-ins and ends the program
 * Other stand-ins add words of their own (Console.add), e.g. core, mojang.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import standin.paper.PaperPlayer;
import standin.paper.PaperServer;
import standin.paper.PaperWorld;
import standin.paper.items.Maps;

public final class Console {
    private static final List<ConsoleHandler> handlers = new CopyOnWriteArrayList<>();
    private final PaperServer server;
    private final List<Path> plugins;

    /** Adds another stand-in's words. */
    public static void add(ConsoleHandler handler) { handlers.add(handler); }

    /** Boots a server over dir (the Mojang stand-in first, when it is there) with Core and the plug-ins. */
    public Console(Path dir, List<Path> plugins) throws IOException {
        try {
            Class.forName("standin.mojang.MojangStandIn").getMethod("start").invoke(null);
        } catch (ClassNotFoundException absent) {
            // a build without the Mojang stand-in
        } catch (ReflectiveOperationException e) {
            Log.line("[SEVERE] Mojang stand-in did not start: " + e.getCause());
        }
        this.plugins = List.copyOf(plugins);
        server = new PaperServer(dir);
        server.start(this.plugins);
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        int at = rest.indexOf("--core-version");
        if (at >= 0 && at + 1 < rest.size()) {
            System.setProperty("standin.core.version", rest.get(at + 1));
            rest.subList(at, at + 2).clear();
        }
        if (rest.isEmpty()) {
            System.err.println("usage: java -jar standin-server.jar [--core-version V] DIR [PLUGIN.jar|CLASSDIR ...]");
            System.exit(2);
        }
        Console console = new Console(Path.of(rest.getFirst()), rest.stream().skip(1).map(Path::of).toList());
        Log.take();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank() && !line.startsWith("#")) System.out.println("> " + line);
            console.run(line);
        }
        console.close();
        System.exit(0);
    }

    /** Runs one line and returns everything printed since the last call. */
    public String run(String line) {
        String[] w = line.strip().split("\\s+");
        if (!line.isBlank() && !line.startsWith("#")) {
            try {
                if (handlers.stream().noneMatch(h -> h.handle(w, line))) word(w, line.stripLeading());
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.line("error: too few words for " + w[0] + " (see the usage at the top of standin/Console.java)");
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.line("error: " + e.getMessage());
            } catch (RuntimeException e) {
                Log.line("error: " + e);
                e.printStackTrace();
            }
        }
        return Log.take();
    }

    /** Waits (10 s at most) until no other thread is busy, so work the plug-ins handed to their own threads ends too. */
    private static void settle() {
        long end = System.nanoTime() + 10_000_000_000L;
        for (int calm = 0; calm < 2 && System.nanoTime() < end; ) {
            if (busy()) {
                calm = 0;
                LockSupport.parkNanos(1_000_000);
            } else {
                calm++;
                Thread.yield();
            }
        }
    }

    /** Whether a thread other than this one is running Java code (one in a native call waits for I/O). */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] stack = e.getValue();
            if (t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE && stack.length > 0
                    && !stack[0].isNativeMethod() && t.getThreadGroup() != null
                    && !t.getThreadGroup().getName().equals("system")) return true;
        }
        return false;
    }

    /** Disables the plug-ins. */
    public void close() { server.stop(); }

    private PaperPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return (PaperPlayer) p;
    }

    private PaperWorld world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return (PaperWorld) world;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    private static int i(String s) { return Integer.parseInt(s); }
    private static double d(String s) { return Double.parseDouble(s); }

    private void word(String[] w, String line) {
        int n = w.length;
        switch (w[0]) {
            case "join" -> server.join(w[1], Arrays.asList(w).contains("op"), Arrays.asList(w).contains("new"));
            case "quit" -> server.quit(player(w[1]));
            case "op", "deop" -> {
                player(w[1]).setOp(w[0].equals("op"));
                Log.line("[INFO] " + (w[0].equals("op") ? "Made " + w[1] + " a server operator" : "Made " + w[1] + " no longer a server operator"));
            }
            case "perm" -> {
                player(w[1]).grant(w[2].substring(1), w[2].startsWith("+"));
                Log.line(w[1] + (w[2].startsWith("+") ? " has " : " lacks ") + w[2].substring(1));
            }
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
            case "invisible" -> player(w[1]).setInvisible(w[2].equals("on"));
            case "hide", "show" -> player(w[1]).see(player(w[2]), w[0].equals("show"));
            case "locale" -> player(w[1]).setLocale(Locale.forLanguageTag(w[2].replace('_', '-')));
            case "move" -> {
                Location at = player(w[1]).getLocation();
                player(w[1]).teleport(new Location(at.getWorld(), d(w[2]), d(w[3]), d(w[4]),
                        n > 6 ? Float.parseFloat(w[5]) : at.getYaw(), n > 6 ? Float.parseFloat(w[6]) : at.getPitch()));
            }
            case "look" -> {
                Location at = player(w[1]).getLocation();
                at.setYaw(Float.parseFloat(w[2]));
                at.setPitch(Float.parseFloat(w[3]));
                player(w[1]).teleport(at);
            }
            case "slot" -> player(w[1]).selectSlot(i(w[2]));
            case "raise" -> player(w[1]).raise(n < 3 || !w[2].equals("off"));
            case "give" -> {
                ItemStack stack = new ItemStack(material(w[2]), n > 3 ? i(w[3]) : 1);
                player(w[1]).getInventory().addItem(stack).values().forEach(left -> Log.line("no room for " + left.getAmount() + " " + left.getType()));
                Log.line("gave " + stack.getAmount() + " " + stack.getType() + " to " + w[1]);
            }
            case "inv" -> player(w[1]).showInventory();
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(w[1]);
                String typed = line.substring(line.indexOf('/') + 1);
                Log.line("[tab] " + String.join(" ", server.getCommandMap().tabComplete(sender, typed)));
            }
            case "click" -> player(w[1]).click(w[2].equals("left"), n < 4 ? null : w[3].equals("block"));
            case "swap" -> player(w[1]).swapHands();
            case "craft" -> {
                Material[] grid = new Material[9];
                for (int k = 0; k < 9; k++) grid[k] = w[2 + k].equals("-") ? null : material(w[2 + k]);
                player(w[1]).craft(grid, n > 11 && w[11].equals("take"));
            }
            case "chest" -> {
                if (n > 2 && w[1].equals("click")) {
                    player(w[2]).clickOpen(i(w[3]), switch (n > 4 ? w[4] : "left") {
                        case "right" -> ClickType.RIGHT;
                        case "shift" -> ClickType.SHIFT_LEFT;
                        case "shift-right" -> ClickType.SHIFT_RIGHT;
                        case "drop" -> ClickType.DROP;
                        case "ctrl-drop" -> ClickType.CONTROL_DROP;
                        default -> ClickType.LEFT;
                    });
                } else {
                    player(w[1]).showOpen();
                }
            }
            case "drag" -> {
                Set<Integer> slots = new TreeSet<>();
                for (int k = 2; k < n; k++) slots.add(i(w[k]));
                player(w[1]).drag(slots);
            }
            case "close" -> player(w[1]).closeInventory();
            case "tick" -> {
                for (int k = n > 1 ? i(w[1]) : 1; k > 0; k--) {
                    server.tick();
                    server.getScheduler().await();
                    settle();
                }
            }
            case "wait" -> {
                try {
                    Thread.sleep((long) (d(w[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "setblock" -> world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4])).setType(block(w[5]));
            case "fill" -> {
                PaperWorld world = world(w[1]);
                Material type = block(w[8]);
                for (int x = Math.min(i(w[2]), i(w[5])); x <= Math.max(i(w[2]), i(w[5])); x++)
                    for (int y = Math.min(i(w[3]), i(w[6])); y <= Math.max(i(w[3]), i(w[6])); y++)
                        for (int z = Math.min(i(w[4]), i(w[7])); z <= Math.max(i(w[4]), i(w[7])); z++)
                            world.getBlockAt(x, y, z).setType(type);
            }
            case "spawn" -> {
                PaperWorld world = world(w[1]);
                Log.line("spawned " + world.spawnEntity(new Location(world, d(w[3]), d(w[4]), d(w[5])),
                        EntityType.valueOf(w[2].toUpperCase(Locale.ROOT))));
            }
            case "time" -> world(w[1]).setTime(Long.parseLong(w[2]));
            case "map" -> {
                MapView view = server.getMap(i(w[1]));
                if (view == null) throw new IllegalArgumentException("no map " + w[1]);
                Player viewer = n > 3 ? player(w[3]) : server.getOnlinePlayers().stream().findFirst().orElse(null);
                try {
                    Maps.savePng(view, viewer, Path.of(w[2]));
                } catch (IOException e) {
                    throw new IllegalArgumentException("could not write " + w[2] + ": " + e);
                }
                Log.line("saved map " + w[1] + " to " + w[2]);
            }
            case "restart" -> {
                server.stop();
                server.start(plugins);
            }
            default -> {
                if (n > 1 && w[1].startsWith("/")) {
                    CommandSender sender = w[0].equals("console") ? server.getConsoleSender() : player(w[0]);
                    String command = line.substring(line.indexOf('/') + 1);
                    Log.line("[INFO] " + sender.getName() + " issued server command: /" + command);
                    server.dispatchCommand(sender, command);
                } else {
                    Log.line("unknown word " + w[0] + "; words: join quit op deop perm gamemode sneak invisible hide show locale"
                            + " move look slot raise give inv NAME|console /COMMAND tab click swap craft chest drag close tick wait"
                            + " setblock fill spawn time map restart stop");
                }
            }
        }
    }

    private static Material block(String name) {
        Material m = material(name);
        if (!m.isBlock()) throw new IllegalArgumentException(name + " is not a block");
        return m;
    }
}
