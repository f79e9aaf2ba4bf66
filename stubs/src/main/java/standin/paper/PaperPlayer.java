/*
 * Stand-in server: a player (org.bukkit.entity.Player) and what the console makes the player do:
 * click, swap hands, change slot, craft, click and drag in the open inventory.
 */
package standin.paper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.RayTraceResult;
import standin.Log;
import standin.paper.items.PaperCraftingInventory;
import standin.paper.items.PaperDataContainer;
import standin.paper.items.PaperInventoryView;
import standin.paper.items.PaperPlayerInventory;
import standin.paper.items.PaperProfile;

public final class PaperPlayer extends PaperEntity.Mob implements Player {
    private final PaperServer server;
    private final String name;
    private final PaperPlayerInventory inventory = new PaperPlayerInventory(this);
    private final PersistentDataContainer data = new PaperDataContainer();
    private final Map<String, Boolean> granted = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> discovered = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean op, sneaking, handRaised, playedBefore;
    private volatile GameMode mode = GameMode.SURVIVAL;
    private volatile Locale locale = Locale.US;
    private volatile InventoryView open;
    private ItemStack cursor;
    private int experience;

    PaperPlayer(PaperServer server, String name, Location at) {
        super(EntityType.PLAYER, at, PaperServer.idOf(name));
        this.server = server;
        this.name = name;
    }

    @Override double height() { return sneaking ? 1.5 : 1.8; }
    @Override double eyeHeight() { return sneaking ? 1.27 : 1.62; }

    void joined(boolean op, boolean playedBefore) {
        this.op = op;
        this.playedBefore = playedBefore;
    }

    public void setLocale(Locale locale) { this.locale = locale; }
    public void grant(String node, boolean on) { granted.put(node, on); }
    public void see(Player other, boolean visible) { if (visible) hidden.remove(other.getUniqueId()); else hidden.add(other.getUniqueId()); }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.online.contains(this); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public void sendMessage(String message) { Log.line("[chat " + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(Log.plain(message)); }
    @Override public void sendActionBar(Component message) { Log.line("[actionbar " + name + "] " + Log.plain(message)); }
    /**
     * Only logs the sound name and ignores location, volume and pitch, where a real server plays
     * the sound to this player at that spot.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { Log.line("[sound " + name + "] " + sound); }
    @Override public void playSound(Location at, String sound, float volume, float pitch) { Log.line("[sound " + name + "] " + sound); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Granted or denied by the console, else the plugin.yml default (op when none is declared). */
    @Override public boolean hasPermission(String node) {
        Boolean set = granted.get(node);
        if (set != null) return set;
        String def = server.getPluginManager().permissionDefault(node);
        return def == null || def.equals("op") ? op : def.equals("not op") ? !op : def.equals("true");
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode mode) { this.mode = mode; }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean on) { sneaking = on; }
    @Override public boolean isHandRaised() { return handRaised; }
    @Override public ItemStack getItemInUse() { return handRaised ? inventory.getItemInMainHand() : null; }
    @Override public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()); }
    @Override public Locale locale() { return locale; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public void giveExp(int amount) { experience = Math.max(0, experience + amount); }
    @Override public int getTotalExperience() { return experience; }
    @Override public PlayerProfile getPlayerProfile() { return new PaperProfile(getUniqueId(), name, PaperProfile.skinOf(name)); }
    @Override public boolean discoverRecipe(NamespacedKey key) { return server.recipes.containsKey(key) && discovered.add(key); }

    /**
     * No InventoryOpenEvent is fired, and a view already open is replaced without a close event,
     * unlike a real server, where plugins can cancel the open.
     */
    @Override public InventoryView openInventory(Inventory top) {
        open = new PaperInventoryView(top, this);
        Log.line("[inventory " + name + "] opened " + title(top) + " (" + top.getSize() + " slots)");
        return open;
    }

    /**
     * No InventoryCloseEvent is fired here, unlike a real server.
     */
    @Override public void closeInventory() {
        if (open == null) return;
        open = null;
        Log.line("[inventory " + name + "] closed");
    }

    private static String title(Inventory inv) {
        return inv instanceof standin.paper.items.PaperInventory p && p.getTitle() != null ? "\"" + Log.plain(p.getTitle()) + "\"" : "inventory";
    }

    @Override public boolean equals(Object o) { return o instanceof org.bukkit.OfflinePlayer p && p.getUniqueId().equals(getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "Player " + name; }

    // What the console makes the player do.

    /** A click with the main hand, at the block in reach (4.5 blocks) or into the air; a right click also tries the off hand. */
    public void click(boolean left, Boolean onBlock) {
        Location eye = getEyeLocation();
        // Reach is 4.5 blocks in every game mode, while in the game a creative player reaches
        // farther.
        RayTraceResult hit = getWorld().rayTraceBlocks(eye, eye.getDirection(), 4.5, FluidCollisionMode.NEVER, true);
        if (Boolean.TRUE.equals(onBlock) && hit == null) {
            Log.line("no block in reach of " + name);
            return;
        }
        boolean block = hit != null && !Boolean.FALSE.equals(onBlock);
        Action action = left ? (block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR) : (block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        Log.line("[click " + name + "] " + action + (block ? " " + hit.getHitBlock().getType() + " " + hit.getHitBlock().getX() + " "
                + hit.getHitBlock().getY() + " " + hit.getHitBlock().getZ() + " " + hit.getHitBlockFace() : ""));
        // The hit block and face are only logged and not given to the event, so it carries no
        // clicked block, unlike a real block click.
        PlayerInteractEvent main = new PlayerInteractEvent(this, action, item(inventory.getItemInMainHand()), EquipmentSlot.HAND);
        server.plugins.callEvent(main);
        if (!left && !main.isCancelled()) {
            server.plugins.callEvent(new PlayerInteractEvent(this, action, item(inventory.getItemInOffHand()), EquipmentSlot.OFF_HAND));
        }
    }

    private static ItemStack item(ItemStack stack) { return stack == null || stack.getType() == Material.AIR ? null : stack; }

    /** The swap-hands key: the main and off hand items change places unless the event is cancelled. */
    public void swapHands() {
        ItemStack main = inventory.getItemInMainHand(), off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, off, main);
        server.plugins.callEvent(event);
        if (event.isCancelled()) return;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItemInOffHand(event.getOffHandItem());
        Log.line("[inventory " + name + "] swapped hands");
    }

    /** Picks a hotbar slot; lowers a raised hand. */
    public void selectSlot(int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, slot);
        server.plugins.callEvent(event);
        if (event.isCancelled()) return;
        inventory.setHeldItemSlot(slot);
        handRaised = false;
    }

    /** Raises the hand to use the held item (a spyglass, a shield ...) or lowers it. */
    public void raise(boolean on) {
        handRaised = on && item(inventory.getItemInMainHand()) != null;
        Log.line("[inventory " + name + "] hand " + (handRaised ? "raised with " + inventory.getItemInMainHand().getType() : "lowered"));
    }

    /**
     * Puts the 3x3 grid into a crafting table, matches the shaped recipes, fires PrepareItemCraftEvent
     * and shows the result; take crafts it from the player's own items.
     */
    public void craft(Material[] grid, boolean take) {
        PaperCraftingInventory table = new PaperCraftingInventory(null);
        table.setMatrix(Arrays.stream(grid).map(m -> m == null ? null : new ItemStack(m)).toArray(ItemStack[]::new));
        // Only shaped recipes are tried, so a shapeless recipe never gives a result here, though
        // it would in the game.
        Recipe recipe = server.recipes.values().stream().filter(r -> r instanceof ShapedRecipe s && matches(s, grid)).findFirst().orElse(null);
        table.setResult(recipe == null ? null : recipe.getResult());
        server.plugins.callEvent(new PrepareItemCraftEvent(new PaperInventoryView(table, this)));
        ItemStack result = table.getResult();
        Log.line("[craft " + name + "] " + (result == null ? "no result" : describe(result)));
        if (take && result != null) {
            List<ItemStack> cost = Arrays.stream(grid).filter(m -> m != null).map(ItemStack::new).toList();
            if (!cost.stream().allMatch(c -> inventory.containsAtLeast(c, (int) cost.stream().filter(c::isSimilar).count()))) {
                Log.line("[craft " + name + "] missing ingredients");
            } else {
                inventory.removeItem(cost.toArray(ItemStack[]::new));
                inventory.addItem(result.clone()).values().forEach(left -> Log.line("[craft " + name + "] no room for " + describe(left)));
            }
        }
    }

    /** Whether the grid holds the recipe's shape at some offset, and nothing else. */
    private static boolean matches(ShapedRecipe recipe, Material[] grid) {
        // Shapes are not tried mirrored and each slot is compared by material only, whereas the
        // game also accepts a shaped recipe flipped left to right.
        String[] rows = recipe.getShape();
        Map<Character, ItemStack> items = recipe.getIngredientMap();
        int w = Arrays.stream(rows).mapToInt(String::length).max().orElse(0);
        for (int dy = 0; dy + rows.length <= 3; dy++) {
            for (int dx = 0; dx + w <= 3; dx++) {
                boolean fits = true;
                for (int i = 0; i < 9 && fits; i++) {
                    int x = i % 3 - dx, y = i / 3 - dy;
                    char c = y >= 0 && y < rows.length && x >= 0 && x < rows[y].length() ? rows[y].charAt(x) : ' ';
                    ItemStack want = items.get(c);
                    fits = want == null ? grid[i] == null : want.getType() == grid[i];
                }
                if (fits) return true;
            }
        }
        return false;
    }

    /** The open inventory slot by slot (top, then the player's own below it as raw slots). */
    public void showOpen() {
        if (open == null) {
            Log.line("[inventory " + name + "] nothing open");
            return;
        }
        Inventory top = open.getTopInventory();
        Log.line("[inventory " + name + "] " + title(top) + (cursor == null ? "" : ", cursor " + describe(cursor)));
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) Log.line("  " + i + ": " + describe(top.getItem(i)));
        }
    }

    /** A click on a raw slot of the open view; unless cancelled, it moves items as the game does. */
    public void clickOpen(int raw, ClickType click) {
        if (open == null) {
            Log.line("[inventory " + name + "] nothing open");
            return;
        }
        Inventory top = open.getTopInventory();
        if (raw < 0 || raw >= top.getSize() + 36) throw new IllegalArgumentException("no slot " + raw);
        boolean inTop = raw < top.getSize();
        Inventory clicked = inTop ? top : inventory;
        int slot = inTop ? raw : bottomSlot(raw - top.getSize());
        InventoryClickEvent event = new InventoryClickEvent(open, clicked, slot, click);
        server.plugins.callEvent(event);
        if (event.isCancelled() || open == null || open.getTopInventory() != top) return;
        ItemStack here = clicked.getItem(slot);
        if (click.isShiftClick()) {
            if (here == null) return;
            clicked.setItem(slot, null);
            (inTop ? inventory : top).addItem(here).values().forEach(left -> clicked.setItem(slot, left));
        } else if (click.isRightClick() && cursor == null && here != null) {
            cursor = here.clone();
            cursor.setAmount((here.getAmount() + 1) / 2);
            here.setAmount(here.getAmount() / 2);
            clicked.setItem(slot, here.getAmount() == 0 ? null : here);
        } else {
            clicked.setItem(slot, cursor);
            cursor = here;
        }
    }

    private static int bottomSlot(int i) { return i < 27 ? i + 9 : i - 27; }

    /** Drags the cursor over raw slots of the open view; unless cancelled, one item lands in each. */
    public void drag(Set<Integer> raws) {
        if (open == null) return;
        InventoryDragEvent event = new InventoryDragEvent(open);
        server.plugins.callEvent(event);
        if (event.isCancelled() || cursor == null || open == null) return;
        Inventory top = open.getTopInventory();
        for (int raw : raws) {
            if (cursor == null || cursor.getAmount() <= 0) break;
            Inventory inv = raw < top.getSize() ? top : inventory;
            int slot = raw < top.getSize() ? raw : bottomSlot(raw - top.getSize());
            // A slot that already holds anything is skipped and each slot gets exactly one item,
            // whereas in the game a left drag spreads the cursor evenly and a drag can top up
            // stacks of the same item.
            if (inv.getItem(slot) != null) continue;
            ItemStack one = cursor.clone();
            one.setAmount(1);
            inv.setItem(slot, one);
            cursor.setAmount(cursor.getAmount() - 1);
        }
        if (cursor.getAmount() <= 0) cursor = null;
    }

    /** The inventory, main and off hand, experience, game mode and discovered recipes. */
    public void showInventory() {
        Log.line("[inventory " + name + "] slot " + inventory.getHeldItemSlot() + ", main hand " + describe(inventory.getItemInMainHand())
                + ", off hand " + describe(inventory.getItemInOffHand()) + ", xp " + getTotalExperience() + ", " + mode
                + ", recipes " + discovered);
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) Log.line("  " + i + ": " + describe(inventory.getItem(i)));
        }
    }

    /** Material, amount, name, lore and map id of a stack. */
    static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "empty";
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.displayName() != null) out.append(" \"").append(Log.plain(meta.displayName())).append('"');
        if (meta instanceof MapMeta map && map.hasMapView()) out.append(" map ").append(map.getMapView().getId());
        if (meta != null && meta.lore() != null) {
            List<String> lore = new ArrayList<>();
            for (Component line : meta.lore()) lore.add(Log.plain(line));
            out.append(" lore ").append(lore);
        }
        return out.toString();
    }
}
