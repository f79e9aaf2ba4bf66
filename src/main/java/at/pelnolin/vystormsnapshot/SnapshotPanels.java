/*
 * Registers a fixed set of named menus with the core panel system and serves each one from
 * per-player, per-menu state kept in memory. open seeds a fresh State, remembers which hotbar slot
 * the camera sits in, checks access and asks the panel system to show the menu; the panel system
 * then calls back into allowed, render or the chest fallback by name. render turns that State plus
 * album, gallery, contest and collection data into a View of at most eight rows per page. Button
 * presses come back through actions into run, which re-checks access, changes the State or hands
 * off to the plugin, and answers with a Result; collection and sharing presses take the separate
 * collectionAction path.
 */
package at.pelnolin.vystormsnapshot;

import static at.pelnolin.vystormsnapshot.SnapshotPlugin.duration;
import static at.pelnolin.vystormsnapshot.SnapshotPlugin.enabled;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class SnapshotPanels {
    /**
     * Both the registration list and the set of names the switches in allowed, fallback, titleKey
     * and view handle; a name added here without matching cases makes fallback and view throw
     * IllegalArgumentException, while allowed lets it through by its default branch.
     */
    static final List<String> NAMES = List.of("camera", "album", "gallery", "contest",
            "contest-picker", "collections", "collection", "sharing");
    private final SnapshotPlugin plugin;
    private final API core;
    private final Lang lang;
    private final Album album;
    private final Gallery gallery;
    private final PhotoContest contest;
    private final CollectionsMenu collections;
    private final Panels panels;
    /**
     * Keyed first by player UUID, then by menu name, so each menu of a player keeps its own State.
     * Entries stay until forget runs, and state() creates missing entries on demand, so even an
     * access check leaves an empty State behind.
     */
    private final Map<UUID, Map<String, State>> states = new HashMap<>();

    /**
     * page is zero-based and is clamped to the real page count in view; null world, query or
     * target mean no filter. greeting starts empty rather than null, and slot -1 means the main
     * hand is used.
     */
    static final class State {
        int page;
        String selected, world, query, targetName;
        UUID target;
        boolean top, tools;
        String greeting = "";
        /**
         * Only values 0 to 8 count as a hotbar slot; any other value makes held fall back to the
         * item in the main hand.
         */
        int slot = -1;
    }

    SnapshotPanels(SnapshotPlugin plugin, API core, Lang lang, Album album, Gallery gallery,
                   PhotoContest contest, CollectionsMenu collections) {
        this.plugin = plugin; this.lang = lang; this.album = album; this.gallery = gallery;
        this.contest = contest; this.collections = collections; this.core = core;
        // Panels are scoped to plugin.host; register must have run before open, since open looks a
        // spec up by name.
        panels = core.gui().panels().of(plugin.host);
    }

    void register() {
        // Each spec's access, render and fallback lambdas capture the menu name, so one set of
        // methods serves every menu; the fallback looks its State up when it is called, not at
        // registration time.
        for (String name : NAMES) panels.register(name, PanelSpec.builder(lang.ref(titleKey(name))).dialogFallback(true)
                .access(player -> allowed(player, name))
                .render(ctx -> render(ctx, name))
                .fallback(player -> fallback(player, name, state(player, name))).build());
    }

    boolean open(Player player, String name, int page, String world, String query,
                 UUID target, String targetName, boolean top) {
        // Every open replaces the menu's earlier State with a new one, so selection, greeting and
        // the tools tab reset; only the slot is carried over, through openSlot.
        State state = new State();
        state.page = Math.max(0, page);
        state.world = world; state.query = query; state.target = target; state.targetName = targetName; state.top = top;
        var playerStates = states.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
        // openSlot runs before put, so it sees the player's other menu states and also the old
        // State of this same name, which the put then replaces.
        state.slot = openSlot(player, playerStates.values()); playerStates.put(name, state);
        // The new State is stored even when access is denied, so a later render or fallback for
        // this name sees these filters.
        if (!allowed(player, name)) return false;
        // Any outcome other than NONE counts as a successful open.
        return panels.open(player, name) != PanelOpenResult.NONE;
    }

    /**
     * Drops every menu State of one player at once; without this call the map keeps one entry for
     * each player who ever touched a menu.
     */
    void forget(UUID player) { states.remove(player); }

    private State state(Player player, String name) {
        // Creates both map levels lazily and never returns null.
        return states.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>()).computeIfAbsent(name, k -> new State());
    }

    // An invisible player with an empty hand keeps the slot remembered by an earlier menu.
    static int openSlot(Player player, Collection<State> currentMenus) {
        // With no inventory there is no slot to remember, so -1 is returned and held then also
        // yields null.
        PlayerInventory inv = player.getInventory(); if (inv == null) return -1;
        int slot = inv.getHeldItemSlot();
        ItemStack held = inv.getItem(slot);
        // Example: an invisible player with an empty hand in slot 4, while an earlier menu
        // remembered slot 2, gets 2, so the camera in slot 2 stays the one the menu edits. When no
        // stored slot is 0 or more and differs from the current one, the current slot is returned;
        // when several differ, the first in the HashMap's iteration order wins.
        if ((held == null || held.getType() == Material.AIR) && player.isInvisible())
            for (State open : currentMenus) if (open.slot >= 0 && open.slot != slot) return open.slot;
        return slot;
    }

    static ItemStack held(Player player, State state) {
        PlayerInventory inv = player.getInventory();
        // A remembered slot in 0 to 8 reads that hotbar slot; -1 or anything out of range reads
        // the main hand instead.
        return inv == null ? null : state.slot >= 0 && state.slot < 9 ? inv.getItem(state.slot) : inv.getItemInMainHand();
    }

    private boolean allowed(Player player, String name) {
        // Global gates come first: a disabled plugin, an offline player or a missing
        // vystormsnapshot.use permission deny every menu.
        if (!plugin.host.isEnabled() || !player.isOnline() || !player.hasPermission("vystormsnapshot.use")) return false;
        // Fetched before the feature checks because collection and sharing need its target; this
        // call also creates the State entry if none exists.
        State state = state(player, name);
        if (!enabled(plugin, Feature.CAMERA)) return false;
        // The prefix test matches both "collections" and "collection", so all collection menus
        // depend on the COLLECTIONS feature.
        if ((name.startsWith("collection") || name.equals("sharing")) && !enabled(plugin, Feature.COLLECTIONS)) return false;
        return switch (name) {
            // Access to the camera menu depends on the item in the remembered slot, so moving the
            // camera away denies the next render or action.
            case "camera" -> enabled(plugin, Feature.CAMERA_MENU) && plugin.isCamera(held(player, state));
            case "album" -> enabled(plugin, Feature.ALBUM);
            case "gallery" -> plugin.galleryOn(player);
            case "contest" -> plugin.contestEnabled() && contest.running(System.currentTimeMillis());
            case "contest-picker" -> plugin.galleryOn(player) && plugin.activeContest();
            // A missing target collection denies both menus; sharing needs the caller to own it,
            // while viewing only needs it to be visible to them.
            case "collection", "sharing" -> { var c = collections.data.get(state.target);
                yield c != null && (name.equals("sharing") ? c.owner().equals(player.getUniqueId()) : c.visible(player.getUniqueId())); }
            // "collections" ends up here and is gated only by the checks above.
            default -> true;
        };
    }

    /**
     * Opens the chest version of each menu with the same page, filters and target the State holds,
     * so both forms show the same place.
     */
    private void fallback(Player player, String name, State state) {
        switch (name) {
            case "camera" -> plugin.openCameraChest(player);
            case "album" -> plugin.openAlbumChest(player, state.page, state.world, state.query);
            case "gallery" -> plugin.openGalleryChest(player, state.page, state.top, state.target, state.targetName);
            case "contest" -> plugin.openContestChest(player, state.page);
            case "contest-picker" -> plugin.openContestPickerChest(player, state.page);
            case "collections" -> collections.listChest(player, state.page);
            case "collection" -> collections.openChest(player, state.target, state.page);
            case "sharing" -> collections.sharingChest(player, state.target);
            default -> throw new IllegalArgumentException(name);
        }
    }

    private static String titleKey(String name) {
        // "collections" and "collection" both fall to the default key and so share one title.
        return switch (name) { case "camera" -> "camera-menu-title"; case "album" -> "menu-album"; case "gallery" -> "menu-gallery"; case "contest" -> "commands.snapshot.sub.contest.description"; case "contest-picker" -> "contest.picker-title"; case "sharing" -> "collections.sharing"; default -> "collections.title"; };
    }

    private Panel render(PanelContext ctx, String name) {
        // Access is re-checked on every render; a denied player gets a page with only the denied
        // text instead of an exception.
        if (!allowed(ctx.player(), name)) return Panel.page(ctx.text(titleKey(name)))
                .child(Ui.text(ctx.text("denied")));
        return SnapshotPanel.render(ctx, view(ctx, name, state(ctx.player(), name)), actions(name));
    }

    /**
     * Binds the menu name so SnapshotPanel callbacks reach run with it; the PanelAction variant
     * diverts only the album's "postcard" command to postcard.
     */
    SnapshotPanel.Actions actions(String name) { return new SnapshotPanel.Actions() {
        public Result run(Player player, String action, String value) { return SnapshotPanels.this.run(player, name, action, value); }
        // The inner run call resolves to this anonymous class's own run(Player, String, String),
        // which forwards to SnapshotPanels.run.
        public Result run(PanelAction action, String command, String value) { return command.equals("postcard") && name.equals("album") ? postcard(action, value) : run(action.player(), command, value); }
    }; }

    /**
     * Every failed check here (album access, postcards off, a non-numeric map id, a photo the
     * caller did not take) yields the same denied error.
     */
    Result postcard(PanelAction action, String value) {
        Player player = action.player(); if (!allowed(player, "album") || !plugin.postcardsOn(player))
            return Result.error(lang.plain(player, "denied"));
        int map; try { map = Integer.parseInt(value); } catch (NumberFormatException bad) { return Result.error(lang.plain(player, "denied")); }
        var entry = album.entry(map); if (entry == null || !entry.photographer().equals(player.getUniqueId()))
            return Result.error(lang.plain(player, "denied"));
        // The greeting is read once here; a null greeting is sent as empty text.
        State state = state(player, "album"); String greeting = state.greeting == null ? "" : state.greeting;
        // With the player picker on, SnapshotPicks takes over and gets a callback that empties the
        // greeting; a LinkageError from that path is logged at fine level and the name-based path
        // below runs instead.
        if (plugin.playerPicker()) try { return SnapshotPicks.postcard(core, plugin, lang, action,
                map, greeting, () -> state.greeting = ""); } catch (LinkageError old) {
            plugin.host.getLogger().fine("Player picker not available: " + old);
        }
        // After the panel closes, postcardByName gets the captured greeting, and its callback
        // reopens the album only while the player it was given is still online. This path does not
        // empty state.greeting.
        action.closeAndThen(recipient -> plugin.postcardByName(recipient, map, greeting, () -> { if (recipient.isOnline()) panels.open(recipient, "album"); }));
        // Returns ok as soon as the work is queued behind the close; the result does not report
        // how the send itself ended.
        return Result.ok();
    }

    /**
     * Builds the whole view afresh on each render; the book icon and browse subtitle are defaults
     * that individual cases override.
     */
    SnapshotPanel.View view(PanelContext ctx, String name, State state) {
        Player player = ctx.player(); UUID uuid = player.getUniqueId();
        String title = ctx.text(titleKey(name)), subtitle = ctx.text("panel.browse");
        List<SnapshotPanel.Row> rows = new ArrayList<>(); List<SnapshotPanel.Button> buttons = new ArrayList<>();
        List<SnapshotPanel.Choice> choices = new ArrayList<>(); Material icon = Material.BOOK;
        switch (name) {
            case "camera" -> {
                icon = Material.SPYGLASS; subtitle = ctx.text("commands.snapshot.sub.camera.description");
                ItemStack camera = held(player, state);
                // Each Choice id is also an action name handled in run, and its current value is
                // read from the held camera, so ids here and the cases in run must stay aligned.
                choices.add(new SnapshotPanel.Choice("style", ctx.text("panel.style"), plugin.styleOf(camera).id,
                        plugin.styles().stream().map(value -> new SnapshotPanel.Option(value.id, ctx.text("style-" + value.id))).toList(),
                        ctx.text("panel.style-desc")));
                // Each format label shows, through qualitySuffix, which quality the camera's
                // current quality would turn into with that format.
                choices.add(new SnapshotPanel.Choice("format", ctx.text("panel.format-name"), plugin.formatOf(camera),
                        plugin.formats(player).stream().map(value -> new SnapshotPanel.Option(value,
                                value + qualitySuffix(ctx, value, plugin.qualityOf(camera)))).toList(),
                        ctx.text("panel.format-desc")));
                // The quality choice appears only when more than one quality is configured.
                if (plugin.qualities().size() > 1)
                    choices.add(new SnapshotPanel.Choice("quality", ctx.text("panel.quality-name"),
                            plugin.qualityOf(camera).id, plugin.qualities().stream().map(value -> new SnapshotPanel.Option(value.id,
                            ctx.text("quality-" + value.id) + qualitySuffix(ctx, plugin.formatOf(camera), value))).toList(),
                            ctx.text("panel.quality-desc")));
                choices.add(new SnapshotPanel.Choice("frame", ctx.text("panel.frame-name"), plugin.frameOf(camera).id,
                        plugin.frames().stream().map(value -> new SnapshotPanel.Option(value.id, ctx.text("frame-" + value.id))).toList(),
                        ctx.text("panel.frame-desc")));
                // A timer of 0 gets the off label; option values are strings, which is what run
                // compares when it checks a timer.
                choices.add(new SnapshotPanel.Choice("timer", ctx.text("panel.timer"), Integer.toString(plugin.timerOf(camera)),
                        plugin.timers().stream().map(value -> new SnapshotPanel.Option(value.toString(), value == 0
                                ? ctx.text("camera-menu-timer-off") : ctx.text("camera-menu-timer", "seconds", value))).toList(),
                        ctx.text("panel.timer-desc")));
            }
            case "album" -> {
                // With a world filter the subtitle is the raw world name, not a translated text.
                subtitle = state.world == null ? ctx.text("menu-album-desc") : state.world;
                if (!album.worlds(uuid).isEmpty()) buttons.add(new SnapshotPanel.Button("world",
                        ctx.text("panel.world") + " · " + (state.world == null ? ctx.text("qol.all-worlds") : state.world),
                        Material.GRASS_BLOCK, "", false, false, true));
                if (state.world != null || state.query != null) buttons.add(button(ctx, "clear", "qol.clear", Material.MILK_BUCKET, "", false, false, false));
                if (plugin.activeContest()) buttons.add(new SnapshotPanel.Button("contest", plugin.contestTitle(player), Material.GOLD_INGOT, "", false, false, true));
                if (plugin.postcardsOn(player)) buttons.add(new SnapshotPanel.Button("collect", ctx.text("qol.collect", "count", plugin.waitingPostcards(player)), Material.PAPER, "", false, false, false));
                // The stored query is applied only while SEARCH is enabled, so switching the
                // feature off shows the full album without clearing the query.
                for (var photo : album.shots(uuid, state.world, enabled(plugin, Feature.SEARCH) ? state.query : null)) {
                    List<SnapshotPanel.Button> actions = new ArrayList<>();
                    // Tile and print-all buttons appear only for photos whose map set has more
                    // than one map.
                    if (album.set(photo.map()).size() > 1) actions.add(button(ctx, "tiles", "tile-browser", Material.MAP, photo.map(), false, false, true));
                    actions.add(button(ctx, "print", "panel.print", Material.PAPER, photo.map(), false, true, false));
                    if (album.set(photo.map()).size() > 1) actions.add(button(ctx, "print-all", "panel.print-all", Material.MAP, photo.map(), false, true, false));
                    // The exhibit is looked up by the set's first map, so one photo set maps to a
                    // single publish or unpublish button.
                    if (plugin.galleryOn(player)) { var shown = gallery.exhibit(album.set(photo.map()).getFirst());
                        if (shown == null) actions.add(button(ctx, "publish", "panel.publish", Material.PAINTING, photo.map(), false, false, false));
                        else actions.add(removal(ctx, shown)); }
                    List<SnapshotPanel.Field> fields = new ArrayList<>();
                    // Caption length is clamped to 1..200, so a captionMax of 0 gives 1 and 500
                    // gives 200; the action "caption:<map>" is parsed by run's caption branch.
                    if (plugin.captionsOn()) fields.add(new SnapshotPanel.Field("caption", ctx.text("panel.caption"), photo.caption(), Math.clamp(plugin.captionMax(), 1, 200), ctx.text("panel.caption-hint"), "caption:" + photo.map()));
                    // Every row shares one greeting field bound to state.greeting, capped at
                    // MAX_TEXT, the same maximum run reports when Postcards.clean rejects the text.
                    if (plugin.postcardsOn(player)) { fields.add(new SnapshotPanel.Field("greeting", ctx.text("panel.postcard-text"), state.greeting, Postcards.MAX_TEXT, ctx.text("panel.postcard-text-hint"), "greeting")); actions.add(button(ctx, "postcard", "panel.postcard", Material.WRITABLE_BOOK, photo.map(), false, false, false)); }
                    rows.add(withFields(photo(ctx, photo, actions, ""), fields)); }
            }
            // Without a targetName the subtitle shows the target's UUID string.
            case "gallery" -> { icon = Material.PAINTING; subtitle = state.target == null ? ctx.text("menu-gallery-desc") : ctx.text("menu-photos", "player", state.targetName == null ? state.target.toString() : state.targetName);
                // Exhibits whose album entry no longer exists are skipped rather than shown
                // broken.
                for (var exhibit : gallery.order(state.top, state.target)) { var photo = album.entry(exhibit.map); if (photo == null) continue; List<SnapshotPanel.Button> actions = new ArrayList<>();
                    // Players cannot like their own exhibit; the label switches to unlike once
                    // they have liked it.
                    if (!exhibit.photographer.equals(uuid)) actions.add(button(ctx, "like", exhibit.likes.contains(uuid) ? "panel.unlike" : "panel.like", Material.EMERALD, exhibit.map, false, false, false));
                    actions.add(button(ctx, "preview", "preview-photo", Material.MAP, exhibit.map, false, false, true));
                    if (plugin.galleryPrints()) actions.add(button(ctx, "print-all", "panel.print-all", Material.PAPER, exhibit.map, false, true, false));
                    // The removal button is shown to the photographer or to holders of the
                    // moderate permission, the same rule run enforces for unpublish.
                    if (exhibit.photographer.equals(uuid) || player.hasPermission("vystormsnapshot.gallery.moderate")) actions.add(removal(ctx, exhibit));
                    rows.add(photo(ctx, photo, actions, ctx.text("gallery-likes", "likes", exhibit.likes.size()))); }
                buttons.add(button(ctx, "sort", state.top ? "gallery-sort-new" : "gallery-sort-top", Material.CLOCK, "", false, false, false)); }
            // Time left is rounded up to whole minutes: 61 000 ms gives (61 000 + 59 999) / 60 000
            // = 2, and a contest already past its end is clamped to 0.
            case "contest" -> { icon = Material.GOLD_INGOT; title = ctx.text("contest.title", "theme", contest.theme(), "time", duration(Math.max(0, (contest.ends() - System.currentTimeMillis() + 59_999) / 60_000)));
                for (var entry : contest.ranking()) { var photo = album.entry(entry.map); if (photo == null) continue; List<SnapshotPanel.Button> actions = new ArrayList<>();
                    actions.add(button(ctx, "preview", "preview-photo", Material.MAP, entry.map, false, false, true));
                    if (!entry.photographer.equals(uuid)) actions.add(button(ctx, "vote", entry.votes.contains(uuid) ? "panel.unvote" : "panel.vote", Material.EMERALD, entry.map, false, false, false));
                    rows.add(photo(ctx, photo, actions, ctx.text("contest.entry-by", "player", entry.name, "votes", entry.votes.size()))); }
                buttons.add(button(ctx, "enter-picker", "contest.enter-button", Material.WRITABLE_BOOK, "", false, false, true)); }
            case "contest-picker" -> {
                // The picker lists only the caller's own gallery exhibits, newest order, each with
                // an enter button.
                for (var exhibit : gallery.order(false, uuid)) { var photo = album.entry(exhibit.map); if (photo != null) rows.add(photo(ctx, photo, List.of(button(ctx, "enter", "contest.enter-button", Material.WRITABLE_BOOK, exhibit.map, false, true, false)), "")); }
                buttons.add(button(ctx, "back-contest", "contest.back", Material.ARROW, "", false, false, true)); }
            case "collections" -> {
                // The row id and the open-collection value are the collection UUID, which run
                // parses back with UUID.fromString.
                for (var c : collections.data.visible(uuid)) rows.add(new SnapshotPanel.Row(c.id().toString(), c.title(), ctx.text("collections.summary", "name", c.name(), "count", c.photos().size()), Material.BOOK,
                        List.of(new SnapshotPanel.Stat(ctx.text("panel.photos"), Integer.toString(c.photos().size()))),
                        List.of(button(ctx, "open-collection", "panel.open", Material.BOOK, c.id(), false, false, true))));
                buttons.add(button(ctx, "create", "collections.create", Material.WRITABLE_BOOK, "", false, false, true)); }
            // A missing or invisible collection skips the whole block, leaving an empty view under
            // the default title.
            case "collection", "sharing" -> { var c = collections.data.get(state.target); if (c != null && c.visible(uuid)) { title = c.title();
                // A non-owner's sharing view leaves with no rows; readers are sorted by UUID so
                // the list order stays stable between renders.
                if (name.equals("sharing")) { if (!c.owner().equals(uuid)) break; for (var reader : c.readers().stream().sorted().toList()) {
                    // Readers the server has no name for are shown by their UUID string.
                    String readerName = Optional.ofNullable(Bukkit.getOfflinePlayer(reader).getName()).orElse(reader.toString());
                    rows.add(new SnapshotPanel.Row(reader.toString(), readerName, "", Material.PLAYER_HEAD, List.of(),
                            List.of(button(ctx, "revoke", "panel.revoke", Material.BARRIER, reader, true, true, false)))); }
                    buttons.add(button(ctx, "share", "collections.share", Material.EMERALD, c.id(), false, false, true));
                    buttons.add(button(ctx, "open-collection", "contest.back", Material.ARROW, c.id(), false, false, true)); break; }
                // Photos not taken by the collection owner are hidden here, and collectionAction
                // enforces the same rule.
                for (int map : c.photos()) { var photo = album.entry(map); if (photo == null || !photo.photographer().equals(c.owner())) continue;
                    List<SnapshotPanel.Button> actions = new ArrayList<>(); actions.add(button(ctx, "print-all", "panel.print-all", Material.PAPER, map, false, true, false));
                    if (c.owner().equals(uuid)) actions.add(button(ctx, "remove-photo", "panel.remove-photo", Material.BARRIER, map, true, true, false));
                    rows.add(photo(ctx, photo, actions, "")); }
                // Only the owner gets the management buttons; everyone who can see the collection
                // gets the back button below.
                if (c.owner().equals(uuid)) { buttons.add(button(ctx, "select-photos", "select-photos", Material.MAP, c.id(), false, false, true));
                    buttons.add(button(ctx, "add-held", "collections.add-held", Material.PAPER, c.id(), false, false, false));
                    buttons.add(button(ctx, "rename", "collections.rename", Material.NAME_TAG, c.id(), false, false, true));
                    buttons.add(button(ctx, "sharing", "collections.sharing", Material.PLAYER_HEAD, c.id(), false, false, true));
                    buttons.add(button(ctx, "delete", "collections.delete", Material.BARRIER, c.id(), true, true, true)); }
                buttons.add(button(ctx, "collections", "collections.back", Material.ARROW, "", false, false, true)); } }
            default -> throw new IllegalArgumentException(name);
        }
        // Camera and album share a navigation strip; the album leaves out its own link.
        if (name.equals("camera") || name.equals("album")) { if (!name.equals("album")) buttons.add(button(ctx, "album", "menu-album", Material.BOOK, "", false, false, true));
            if (enabled(plugin, Feature.COLLECTIONS)) buttons.add(button(ctx, "collections", "collections.title", Material.WRITABLE_BOOK, "", false, false, true));
            if (plugin.galleryOn(player)) buttons.add(button(ctx, "gallery", "menu-gallery", Material.PAINTING, "", false, false, true)); }
        // Eight rows per page: 17 rows give (17 + 7) / 8 = 3 pages and the page is clamped to
        // 0..2, while 0 rows still give one page. The clamp is written back, so a page left stale
        // by removals is corrected.
        int total = Math.max(1, (rows.size() + 7) / 8); state.page = Math.clamp(state.page, 0, total - 1);
        // A view onto rows; List.copyOf below detaches it before it goes into the View.
        var pageRows = rows.subList(state.page * 8, Math.min(rows.size(), (state.page + 1) * 8));
        // Only the album passes search text (empty when no query) and album navigation; other
        // menus pass null for both.
        return new SnapshotPanel.View(title, subtitle, icon, List.copyOf(pageRows), state.selected, state.page, total,
                name.equals("album") && enabled(plugin, Feature.SEARCH) ? Objects.requireNonNullElse(state.query, "") : null, choices, buttons,
                name.equals("album") ? new SnapshotPanel.AlbumNavigation(state.tools) : null);
    }

    private SnapshotPanel.Row photo(PanelContext ctx, Album.Entry photo, List<SnapshotPanel.Button> buttons, String likes) {
        // Photos without a caption are titled with the photo name and "#<map>".
        String title = photo.caption().isEmpty() ? ctx.text("photo-name") + " #" + photo.map() : photo.caption();
        // The row subtitle is the likes or votes text when given, otherwise the photographer's
        // name; the location is filled only if it was shared or the viewer took the photo.
        return new SnapshotPanel.Row(Integer.toString(photo.map()), title, likes.isEmpty() ? photo.name() : likes, Material.FILLED_MAP,
                List.of(new SnapshotPanel.Stat(ctx.text("panel.photographer"), photo.name()), new SnapshotPanel.Stat(ctx.text("panel.world"), photo.world()),
                        new SnapshotPanel.Stat(ctx.text("panel.date"), photo.date()),
                        new SnapshotPanel.Stat(ctx.text("panel.location"), photo.sharedLocation() || photo.photographer().equals(ctx.player().getUniqueId()) ? photo.where() : ""),
                        new SnapshotPanel.Stat(ctx.text("panel.maps"), Integer.toString(album.set(photo.map()).size()))),
                buttons);
    }
    /**
     * Returns nothing when the effective quality is missing or equals the wanted one, otherwise an
     * arrow and the quality it falls back to.
     */
    private String qualitySuffix(PanelContext ctx, String format, Quality wanted) {
        var fitted = plugin.effectiveQuality(format, wanted);
        return fitted == null || fitted == wanted ? "" : " → " + ctx.text("quality-" + fitted.id);
    }

    /**
     * Rows are immutable, so fields added after photo() built the row need a rebuilt row with the
     * same other parts.
     */
    private static SnapshotPanel.Row withFields(SnapshotPanel.Row base,
                                                List<SnapshotPanel.Field> fields) {
        return new SnapshotPanel.Row(base.id(), base.title(), base.subtitle(), base.icon(),
                base.stats(), base.buttons(), List.copyOf(fields));
    }
    /**
     * The unpublish label states how many likes would be lost, and the button is flagged as danger
     * and needs confirmation.
     */
    private static SnapshotPanel.Button removal(PanelContext ctx, Gallery.Exhibit exhibit) {
        return new SnapshotPanel.Button("unpublish", ctx.text("qol.lose-likes", "count", exhibit.likes.size()),
                Material.BARRIER, Integer.toString(exhibit.map), true, true, false);
    }
    /**
     * value.toString() lets callers pass map ints, UUIDs or strings as the button value.
     */
    private static SnapshotPanel.Button button(PanelContext ctx, String action, String key, Material icon, Object value, boolean danger, boolean confirm, boolean closes) { return new SnapshotPanel.Button(action, ctx.text(key), icon, value.toString(), danger, confirm, closes); }

    /**
     * Access is re-checked first; then come generic actions, the caption branch, the collection
     * handoff and finally map-based actions, with the first switch returning early.
     */
    Result run(Player player, String name, String action, String value) {
        if (!allowed(player, name)) return Result.error(lang.plain(player, "denied"));
        State state = state(player, name);
        switch (action) {
            case "select" -> { state.selected = value; return Result.ok(); } case "tab" -> { state.selected = value; return Result.ok(); }
            // Negative pages become 0; the upper bound is left to view's clamp on the next render.
            case "page" -> { state.page = Math.max(0, Integer.parseInt(value)); state.selected = null; return Result.ok(); }
            case "hub" -> { plugin.openHub(player); return Result.ok(); } case "album-tab" -> { state.tools = value.equals("tools"); return Result.ok(); }
            case "world" -> { plugin.pickAlbumWorld(player, state.query, () -> panels.open(player, "album")); return Result.ok(); }
            // Clears every album filter, the tools tab and the selection, and returns to the first
            // page.
            case "clear" -> { state.tools = false; state.world = null; state.query = null; state.page = 0; state.selected = null; return Result.ok(); }
            case "contest" -> { plugin.openContest(player); return Result.ok(); }
            case "collect" -> { if (!plugin.postcardsOn(player)) return Result.error(lang.plain(player, "denied")); plugin.collectPostcards(player, true); return Result.ok(); }
            // Blank input clears the query; any change resets the page and selection so the
            // results start from the top.
            case "search" -> { if (!enabled(plugin, Feature.SEARCH)) return Result.error(lang.plain(player, "feature-off")); state.query = value != null && !value.isBlank() ? value : null; state.page = 0; state.selected = null; return Result.ok(); }
            // Toggles the sort order and also stores it as the gallery-top preference, which the
            // gallery action reads on its next open.
            case "sort" -> { state.top = !state.top; plugin.preference(player, "gallery-top", state.top, false); state.page = 0; state.selected = null; return Result.ok(); }
            // Values are checked against the same lists view offers, and an invalid value is
            // reported with the same hold-camera message as a missing camera.
            case "style", "format", "frame", "timer", "quality" -> { boolean valid = switch (action) { case "style" -> plugin.styles().stream().anyMatch(v -> v.id.equals(value));
                     case "format" -> plugin.formats(player).contains(value); case "frame" -> plugin.frames().stream().anyMatch(v -> v.id.equals(value));
                     case "quality" -> plugin.qualities().stream().anyMatch(v -> v.id.equals(value));
                     default -> plugin.timers().stream().anyMatch(v -> v.toString().equals(value)); }; ItemStack camera = held(player, state);
                if (!valid || !plugin.isCamera(camera)) return Result.error(lang.plain(player, "hold-camera"));
                // When a hotbar slot was remembered, the changed item is put back into that slot;
                // selected becomes "tab-<action>" so the same tab stays shown.
                plugin.cameraSetting(player, camera, action + ":" + value, false); if (state.slot >= 0 && state.slot < 9) player.getInventory().setItem(state.slot, camera); state.selected = "tab-" + action; return Result.ok(); }
            case "album" -> { plugin.openAlbum(player, 0); return Result.ok(); }
            case "gallery" -> { plugin.openGallery(player, 0, plugin.preference(player, "gallery-top", false), null, null); return Result.ok(); }
            case "collections" -> { if (!enabled(plugin, Feature.COLLECTIONS)) { lang.send(player, "feature-off"); return Result.error(lang.plain(player, "feature-off")); } collections.list(player, 0); return Result.ok(); }
            case "open-collection" -> { collections.open(player, UUID.fromString(value), 0); return Result.ok(); }
            case "enter-picker" -> { plugin.openContestPicker(player); return Result.ok(); }
            case "back-contest" -> { plugin.openContest(player); return Result.ok(); }
            // Both a completed and a cancelled prompt return to the collection list at the current
            // page.
            case "create" -> { collections.prompt(player, "name-prompt", "", collectionName -> { collections.create(player, collectionName); collections.list(player, state.page); }, () -> collections.list(player, state.page)); return Result.ok(); }
            case "greeting" -> { if (!name.equals("album") || !plugin.postcardsOn(player)) return Result.error(lang.plain(player, "denied"));
                // Postcards.clean returns null for rejected text, which is reported against the
                // MAX_TEXT character maximum.
                String greeting = Postcards.clean(value); if (greeting == null) return Result.error(lang.plain(player, "postcard.too-long", "max", Postcards.MAX_TEXT));
                state.greeting = greeting; return Result.ok(); }
        }
        // Caption actions carry the map id in the action name, not the value: "caption:" is 8
        // characters, so "caption:42" gives map 42.
        if (action.startsWith("caption:") && name.equals("album")) {
            int map; try { map = Integer.parseInt(action.substring(8)); }
            catch (NumberFormatException bad) { return Result.error(lang.plain(player, "denied")); }
            var change = plugin.caption(player, map, value);
            String message = lang.plain(player, change.key(), change.args());
            return change.ok() ? Result.ok(message) : Result.error(message);
        }
        // Collection menus branch off before the numeric parse, since their values can be UUIDs.
        if (name.equals("collection") || name.equals("sharing")) return collectionAction(player, state, action, value);
        // Every remaining action carries a map id in value; a non-numeric value is denied.
        int map; try { map = Integer.parseInt(value); } catch (NumberFormatException bad) { return Result.error(lang.plain(player, "denied")); }
        // owner is true only when the caller took this photo.
        var photo = album.entry(map); var exhibit = gallery.exhibit(map); boolean owner = photo != null && photo.photographer().equals(player.getUniqueId());
        if (name.equals("album") && !owner) return Result.error(lang.plain(player, "denied"));
        // Gallery and picker actions need the map to still be an exhibit.
        if ((name.equals("gallery") || name.equals("contest-picker")) && exhibit == null) return Result.error(lang.plain(player, "collections.result-missing"));
        switch (action) {
            case "preview" -> { if (!name.equals("gallery") && !name.equals("contest")) return Result.error(lang.plain(player, "denied"));
                // The preview gets a check that re-tests access and that the map is still shown or
                // entered, plus a callback that reopens this menu.
                plugin.preview(player, map, p -> allowed(p, name) && (name.equals("gallery") ? gallery.shown(map) : contest.entries().stream().anyMatch(entry -> entry.map == map)), () -> panels.open(player, name)); }
            // Tiles open only for the owner and return to the album with the same page and
            // filters.
            case "tiles" -> { if (owner) plugin.tiles(player, map, 0, () -> plugin.openAlbum(player, state.page, state.world, state.query)); }
            // Gallery prints use galleryPrint; album reprints need ownership, with print-all
            // choosing the whole set; any other menu is denied.
            case "print", "print-all" -> { if (name.equals("gallery")) plugin.galleryPrint(player, map);
                else if (name.equals("album") && owner) plugin.reprint(player, map, action.equals("print-all"));
                else return Result.error(lang.plain(player, "denied")); } case "publish" -> { if (!plugin.galleryOn(player) || !owner) return Result.error(lang.plain(player, "denied")); plugin.publish(player, map); }
            // Unpublish is allowed to the photographer or to holders of the moderate permission.
            case "unpublish" -> { if (!plugin.galleryOn(player) || exhibit == null || (!exhibit.photographer.equals(player.getUniqueId()) && !player.hasPermission("vystormsnapshot.gallery.moderate"))) return Result.error(lang.plain(player, "denied")); plugin.unpublish(player, map); }
            case "like" -> plugin.like(player, map); case "vote" -> { String result = plugin.contestVote(player, map);
                // "voted" and "unvoted" succeed; "unavailable" maps to storage-error, and any
                // other result to the key "contest.vote-<result>".
                return "voted".equals(result) || "unvoted".equals(result) ? Result.ok() : Result.error(lang.plain(player, result.equals("unavailable") ? "storage-error" : "contest.vote-" + result)); }
            case "enter" -> { if (exhibit == null || !exhibit.photographer.equals(player.getUniqueId())) return Result.error(lang.plain(player, "denied"));
                // "pending" succeeds without a message, "ok" adds enter-ok, and other results map
                // to the storage-error or "contest.enter-<result>" key.
                String result = plugin.contestEnter(player, map, false); if ("pending".equals(result)) return Result.ok();
                return "ok".equals(result) ? Result.ok(lang.plain(player, "contest.enter-ok")) : Result.error(lang.plain(player, result.equals("unavailable") ? "storage-error" : "contest.enter-" + result)); }
            default -> { return Result.error(lang.plain(player, "denied")); }
        }
        // Cases that do not return on their own end here with a plain ok.
        return Result.ok();
    }

    private Result collectionAction(Player player, State state, String action, String value) {
        // Any collection action needs the collection to exist and be visible to the caller.
        var c = collections.data.get(state.target); if (c == null || !c.visible(player.getUniqueId())) return Result.error(lang.plain(player, "collections.result-denied"));
        // Printing or removing a photo is checked here before ownership, against the same
        // photographer rule view uses to hide rows.
        if (action.equals("print-all") || action.equals("remove-photo")) { int map = Integer.parseInt(value); var photo = album.entry(map);
            if (!c.photos().contains(map) || photo == null || !photo.photographer().equals(c.owner())) return Result.error(lang.plain(player, "collections.result-denied"));
            if (action.equals("print-all")) { plugin.reprint(player, map, true); return Result.ok(); }
            return result(player, collections.data.photo(player.getUniqueId(), c.id(), map, photo.photographer(), false)); }
        // Every remaining action is owner-only.
        if (!c.owner().equals(player.getUniqueId())) return Result.error(lang.plain(player, "collections.result-denied"));
        switch (action) {
            case "rename" -> collections.prompt(player, "title-prompt", c.title(), text -> { send(player, collections.data.title(player.getUniqueId(), c.id(), text)); collections.open(player, c.id(), state.page); }, () -> collections.open(player, c.id(), state.page));
            case "select-photos" -> collections.select(player, c.id(), 0, state.page, new LinkedHashSet<>());
            case "add-held" -> collections.addHeld(player, c.id(), held(player, state));
            // The entered name is stripped; a null name or an uncached player gives
            // unknown-player, and the sharing screen reopens either way.
            case "share" -> collections.prompt(player, "player-prompt", "", name -> { OfflinePlayer target = name == null ? null : core.compat().platform().getOfflinePlayerIfCached(name.strip()); if (target == null) lang.send(player, "unknown-player"); else send(player, collections.data.share(player.getUniqueId(), c.id(), target.getUniqueId(), true)); collections.sharing(player, c.id()); });
            case "revoke" -> { return result(player, collections.data.share(player.getUniqueId(), c.id(), UUID.fromString(value), false)); }
            // The outcome is both sent to the player and returned; the list reopens at page 0 only
            // when the delete was SAVED.
            case "sharing" -> collections.sharing(player, c.id()); case "delete" -> { var removed = collections.data.delete(player.getUniqueId(), c.id()); send(player, removed); if (removed == PhotoCollections.Result.SAVED) collections.list(player, 0); return result(player, removed); }
            default -> { return Result.error(lang.plain(player, "denied")); } }
        return Result.ok();
    }

    private Result result(Player player, PhotoCollections.Result result) {
        // The message key comes from the lowercased enum name, so SAVED reads
        // "collections.result-saved", and only SAVED counts as success.
        String message = lang.plain(player, "collections.result-" + result.name().toLowerCase(Locale.ROOT));
        return result == PhotoCollections.Result.SAVED ? Result.ok(message) : Result.error(message);
    }
    /**
     * Sends the same per-result message as result() directly to the player, for flows that finish
     * inside a prompt callback.
     */
    private void send(Player player, PhotoCollections.Result result) {
        lang.send(player, "collections.result-" + result.name().toLowerCase(Locale.ROOT));
    }
}
